package VelroRia;

/**
 * Where log messages go: by connection id and message type.
 */
public interface LogSink {

    void log(String connectionId, String type, String message);
}

package VelroRia;

/**
 * What opens resources for a connection, and the log sink its resources write to.
 */
public class ResourceOpener {

    public final Connection2 connection;
    /**
     * Not final, so the sink can be replaced after the opener is made; the connection cannot.
     */
    public LogSink logSink;

    public ResourceOpener(Connection2 connection, LogSink logSink) {
        this.connection = connection;
        this.logSink = logSink;
    }
}

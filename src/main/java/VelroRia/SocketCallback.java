package VelroRia;

/**
 * The events of a {@link SocketConnection}: bytes sent so far with the line sent (progress),
 * the connection's status, data received (complete when it ended at the terminator), the end
 * of the connection, and trace messages. Levels and records are the events of framed protocols.
 */
public interface SocketCallback {

    void onProgress(int total, String text);

    void onStatus(String status, int code, String detail);

    void onData(byte[] data, boolean complete);

    void onLevelStart(int level, String name);

    void onLevelEnd(int level, String name);

    void onFinished();

    void onRecord(byte[] data, String first, String second, String third, boolean[] flags);

    void onMessage(String message);
}

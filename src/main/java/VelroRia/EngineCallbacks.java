package VelroRia;

/**
 * The events of a {@link ProtocolEngine}: a record's code, each line of text received with the
 * id of the record it follows, flags, name/value pairs (trace lines), triples, the bytes sent so
 * far (range), blobs, the address connected to (name), the end of the connection (limit: lines
 * received) and binary data received.
 */
public interface EngineCallbacks {

    /**
     * The id ties a record's code to the text lines and triples that follow it.
     */
    void onCode(int id);

    void onText(int id, String text);

    void onFlags(int id, int count, boolean[] flags);

    void onPair(String name, String value);

    void onTriple(int id, String first, String second);

    void onRange(int id, long total, long delay, int length);

    void onBlob(byte[] blob, String user, String group, String secondary, boolean[] flags);

    void onName(String name);

    void onLimit(int count);

    void onBinary(int count, long total, int length, byte[] data);
}

package VelroRia;

/**
 * The events of an {@link FtpSession}: the connection status (1 connected, 0 not), each server
 * reply (code and text), flags, each listing entry (its name and listing line), warnings (a
 * reply other than the one a request expects), transfer progress (direction 0 upload, 1
 * download), binary data, text, the count of entries listed, and records of data.
 */
public interface CommandEvents {

    void onStatus(int status);

    void onMessage(int code, String message);

    void onFlags(int code, int count, boolean[] flags);

    void onPair(String name, String value);

    void onWarning(int code, String message, String detail);

    void onProgress(int direction, long done, long total, int percent);

    void onBinary(byte[] data, String first, String second, String third, boolean[] flags);

    void onText(String text);

    void onCount(int count);

    void onRecord(int direction, long position, int length, byte[] data);
}

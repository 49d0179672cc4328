package VelroRia;

/**
 * The events of a {@link TransferSession}: each listing entry (name, path, owner, group, flags
 * {directory, link}, values {time}, states, sizes {size}, names {link target}), the count of
 * entries of a path, tables and columns, each server reply (code, text), warnings, transfer
 * progress (direction, bytes so far, path), binary data, text (the connection status), headers
 * and rows.
 */
public interface TransferEvents {

    /**
     * The arrays are positional: flags[0] marks a directory and flags[1] a link, values[0] is the
     * time, sizes[0] the size, and names[0] the link target.
     */
    void onRecordBegin(String name, String path, String owner, String group, boolean[] flags,
            String[] values, boolean[] states, int[] sizes, String[] names);

    void onCount(String name, int count);

    void onTable(String name, String catalog, String schema, String type, String remarks, int count,
            String label, String[] columns, String key, int flags);

    void onColumn(int index, String name, String table, String schema, String typeName, String label,
            int size, String format, long length, String defaultValue, boolean[] flags);

    void onMessage(int code, String message);

    void onWarning(int code, String message, String detail);

    /**
     * In progress events data is empty and length holds the bytes done so far.
     */
    void onData(int direction, byte[] data, int length, String name);

    void onBinary(byte[] data, String first, String second, String third, boolean[] flags);

    void onText(String text);

    void onHeader(int code, String[] names, String first, String second, String third, String fourth);

    void onRow(int index, String first, String second, String third, String fourth, String fifth,
            long size, byte[] data);
}

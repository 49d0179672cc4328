package VelroRia;

/**
 * Receives what an export produces: its data as it is written, and its tables, columns, rows
 * and progress.
 */
public interface ExportOperation {

    void onData(byte[] data, String printable, long total, int count);

    /**
     * Column and isNumeric are read as parallel arrays.
     */
    void onColumns(String[] column, boolean[] isNumeric);

    void onTable(String table, int action, int sort, String name, boolean[] isNumeric);

    void onRows(int count, boolean[] isNumeric);

    void onProgress(int progress);
}

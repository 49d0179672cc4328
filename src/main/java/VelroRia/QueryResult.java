package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query, read one at a time: advance to a row, then read its values by column index.
 */
public class QueryResult {

    private final List<String> columnNames;
    private final List<Row> rows;
    /**
     * Starts before the first row, so advance must be called before any value is read.
     */
    private int position = -1;

    public QueryResult(List<String> columnNames, List<Row> rows) {
        // The column names are copied. The row list is kept as passed.
        this.columnNames = new ArrayList<>(columnNames);
        this.rows = rows;
    }

    public boolean advance() {
        // The position goes on growing past the end, so reading after advance has returned false
        // fails.
        return ++position < rows.size();
    }

    public boolean next() {
        return advance();
    }

    public int getRowCount() {
        return rows.size();
    }

    public int findColumn(String name) {
        return columnIndex(name);
    }

    public String getString(int index) {
        return valueAt(index);
    }

    public Object getObject(int index) {
        return valueAt(index);
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * The index of the column named (in any case), or -1.
     */
    public int columnIndex(String name) {
        for (int i = 0; i < columnNames.size(); i++) {
            // With names that differ only in case, the first one wins.
            if (columnNames.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public String valueAt(int index) {
        // The index is mapped to a column name first, and the row is read by that name.
        return rows.get(position).get(columnNames.get(index));
    }
}

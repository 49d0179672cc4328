/*
 * Holds the column definitions given at construction and a row list that starts empty; closing
 * marks the cursor closed and empties that list.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query gives, with the definitions of its columns.
 */
public class ResultCursor {

    private final ColumnDef[] columns;
    private final List<Row> rows = new ArrayList<>();
    private boolean closed;

    public ResultCursor(ColumnDef[] columns) {
        this.columns = columns;
    }

    public ColumnDef[] getColumnDefs() {
        return columns;
    }

    /**
     * Returns the list itself, not a copy, so rows added to it become the cursor's rows.
     */
    public List<Row> getRows() {
        return rows;
    }

    /**
     * The rows are cleared but the list remains, so getRows after close gives an empty list rather
     * than null.
     */
    public void close() {
        closed = true;
        rows.clear();
    }

    public boolean isClosed() {
        return closed;
    }
}

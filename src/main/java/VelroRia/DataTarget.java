package VelroRia;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A table that results are written to: its columns and rows.
 */
public class DataTarget {

    private final List<ColumnDef> columns = new ArrayList<>();
    private final List<Vector> rows = new ArrayList<>();

    public void addColumn(ColumnDef column) {
        columns.add(column);
    }

    public void addRow(Vector values) {
        rows.add(values);
    }

    /**
     * Both getters answer the live lists, not copies, so changes made through them change this
     * target.
     */
    public List<ColumnDef> getColumns() {
        return columns;
    }

    public List<Vector> getRows() {
        return rows;
    }
}

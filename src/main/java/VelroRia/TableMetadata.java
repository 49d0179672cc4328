package VelroRia;

/**
 * The columns of a table, found by name in any case.
 */
public class TableMetadata {

    private final ColumnInfo[] columns;

    public TableMetadata(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    /**
     * The column named, or null.
     */
    public ColumnInfo getColumn(String name) {
        for (ColumnInfo column : columns) {
            if (column.getColumnName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    public boolean hasColumn(String name) {
        return getColumn(name) != null;
    }

    public String getColumnAttribute(String column, String attribute) throws ConnectorException {
        ColumnInfo info = getColumn(column);
        if (info == null) {
            throw new ConnectorException("The column " + column + " does not exist.");
        }
        return info.getAttribute(attribute);
    }
}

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

    public ColumnInfo find(String name) {
        return getColumn(name);
    }

    public ColumnInfo get(int index) {
        return columns[index];
    }

    public ColumnInfo[] getAll() {
        return columns;
    }

    public String getProperty(int index, String attribute) {
        return columns[index].getAttribute(attribute);
    }

    /**
     * The name a column has in the dataset: its SAQL name, else its own.
     */
    public String getFieldName(String name) {
        ColumnInfo column = getColumn(name);
        String saqlName = column == null ? null : column.getAttribute("other:saqlColumnName");
        return StringUtil.isEmpty(saqlName) ? name : saqlName;
    }

    public String getFallbackName(String name) {
        return getFieldName(name);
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

package VelroRia;

/**
 * The columns of a table, found by name in any case.
 */
public class TableMetadata {

    private final ColumnInfo[] columns;

    /**
     * The array is kept as given, and getColumns and getAll return that same array, so changes to
     * it show here.
     */
    public TableMetadata(ColumnInfo[] columns) {
        this.columns = columns;
    }

    public ColumnInfo[] getColumns() {
        return columns;
    }

    /**
     * The column named; a column the table lacks is an error.
     */
    public ColumnInfo getColumn(String name) throws ConnectorException {
        // Names that differ only in case match alike, and the first in array order wins.
        for (ColumnInfo column : columns) {
            if (column.getColumnName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        throw ErrorFactory.create(ErrorCategory.METADATA, 0, "Unknown column [{0}].", name);
    }

    /**
     * This is the same as getColumn, so an unknown name throws rather than returning null.
     */
    public ColumnInfo find(String name) {
        return getColumn(name);
    }

    /**
     * An index outside the array throws ArrayIndexOutOfBoundsException.
     */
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
        // hasColumn is checked first so that an unknown column falls back to its own name instead
        // of throwing.
        String saqlName = hasColumn(name) ? getColumn(name).getAttribute("other:saqlColumnName") : null;
        // Both a missing and an empty SAQL name fall back to the name as given.
        return StringUtil.isEmpty(saqlName) ? name : saqlName;
    }

    public String getFallbackName(String name) {
        return getFieldName(name);
    }

    public boolean hasColumn(String name) {
        for (ColumnInfo column : columns) {
            if (column.getColumnName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public String getColumnAttribute(String column, String attribute) throws ConnectorException {
        return getColumn(column).getAttribute(attribute);
    }
}

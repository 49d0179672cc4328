package VelroRia;

/**
 * A column, with the table reference it is qualified by (or none), and the column definition
 * bound to it.
 */
public class ColumnReference extends ColumnItem {

    private final FieldDescriptor table;
    private final String name;
    private ColumnBinding binding;

    public ColumnReference(FieldDescriptor table, String name) {
        this.table = table;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getColumnName() {
        return name;
    }

    public FieldDescriptor getTable() {
        return table;
    }

    /**
     * getTable, getDescriptor and getFieldDescriptor all return the same reference.
     */
    public FieldDescriptor getDescriptor() {
        return table;
    }

    public FieldDescriptor getFieldDescriptor() {
        return table;
    }

    /**
     * The name or alias of the table it is qualified by, or null.
     */
    public String getTableName() {
        // Null for an unqualified column.
        return table == null ? null : table.getReferenceName();
    }

    public ColumnBinding getBinding() {
        return binding;
    }

    public void setBinding(ColumnBinding binding) {
        this.binding = binding;
    }

    @Override
    public String toString() {
        // Both names are quoted, but * stays bare so t.* still means all columns.
        return (table == null ? "" : SqlTokenizer.quote(table.getReferenceName()) + ".")
                + (name.equals("*") ? name : SqlTokenizer.quote(name));
    }
}

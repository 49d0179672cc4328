package VelroRia;

/**
 * All the columns of one table: t.*.
 */
public class TableStarItem extends SelectItem {

    private final FieldDescriptor table;

    public TableStarItem(FieldDescriptor table) {
        this.table = table;
    }

    public FieldDescriptor getTable() {
        return table;
    }

    @Override
    public String getName() {
        // This is always "*", whatever the table.
        return "*";
    }

    @Override
    public String toString() {
        // Only the table's reference name is quoted; the star stays bare.
        return SqlTokenizer.quote(table.getReferenceName()) + ".*";
    }
}

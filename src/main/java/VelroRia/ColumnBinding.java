package VelroRia;

/**
 * The column definition an expression of a query is bound to.
 */
public class ColumnBinding {

    private ColumnDef column;

    public ColumnBinding(ColumnDef column) {
        this.column = column;
    }

    public ColumnDef getColumn() {
        return column;
    }

    /**
     * The definition can be replaced after the binding is made.
     */
    public void setColumn(ColumnDef column) {
        this.column = column;
    }
}

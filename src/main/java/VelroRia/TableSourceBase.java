package VelroRia;

/**
 * A source of a table's rows for a query: the table it reads, the columns it leaves out, the
 * result columns it gives (made when first asked for), and its names and source reference.
 */
abstract class TableSourceBase {

    protected final TableDefinition table;
    protected final ColumnInfo[] excluded;
    protected ResultColumn[] columns;
    protected QueryContext context;
    protected String tableName;
    protected String schemaName;
    protected String catalogName;
    protected SourceReference sourceRef;

    /**
     * The names are copied at construction, so the setters can change them without touching the
     * table.
     */
    protected TableSourceBase(TableDefinition table, ColumnInfo[] excluded) {
        this.table = table;
        this.excluded = excluded;
        this.tableName = table.getName();
        this.schemaName = table.getSchema();
        this.catalogName = table.getCatalog();
    }

    public void setContext(QueryContext context) {
        this.context = context;
    }

    /**
     * columns stays null until ensureColumns fills it; subclasses must set it there, or this
     * returns null.
     */
    public ResultColumn[] getColumns() {
        ensureColumns();
        return columns;
    }

    public abstract void ensureColumns();

    public abstract void setTableName(String name);

    public abstract void setSchemaName(String name);

    public abstract void setSourceRef(SourceReference sourceRef);

    public abstract void setCatalogName(String name);
}

package VelroRia;

/**
 * A table a source reads: its catalog, schema and name.
 */
public class TableDefinition {

    private final String catalog;
    private final String schema;
    private final String name;

    /**
     * TableSourceBase copies these names once, when it is constructed.
     */
    public TableDefinition(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }
}

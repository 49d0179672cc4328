package VelroRia;

/**
 * The catalog and schema that a statement's unqualified tables are in.
 */
public class DatabaseSet {

    private final String catalog;
    private final String schema;

    /**
     * Both values are fixed at construction, and neither is checked.
     */
    public DatabaseSet(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }
}

package VelroRia;

/**
 * A connection that reads tables' keys as snapshots.
 */
public abstract class Connection2 implements MetadataSource {

    public abstract DatasetSnapshot fetchForeignKeys(String catalog, String schema, String table) throws Exception;

    public abstract DatasetSnapshot fetchExportedKeys(String catalog, String schema, String table) throws Exception;
}

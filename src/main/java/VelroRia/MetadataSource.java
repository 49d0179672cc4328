package VelroRia;

/**
 * Where metadata is read from: tables' columns and keys, and the product.
 */
public interface MetadataSource {

    ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;

    Dataset[] getForeignKeys(String catalog, String schema, String table) throws Exception;

    Dataset[] getExportedKeys(String catalog, String schema, String table) throws Exception;

    String getProductName();

    String getProductVersion();
}

/*
 * Declares what the query engine asks of metadata: the columns, foreign and exported keys and
 * procedures of a catalog, schema and name, plus the product's name and version.
 */
package VelroRia;

/**
 * Gives the query engine its metadata.
 */
public interface MetadataProvider {

    ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception;

    Dataset[] getForeignKeys(String catalog, String schema, String table) throws Exception;

    Dataset[] getExportedKeys(String catalog, String schema, String table) throws Exception;

    ProcedureInfo[] getProcedures(String catalog, String schema, String name) throws Exception;

    String getProductName();

    String getProductVersion();
}

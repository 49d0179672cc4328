package VelroRia;

/**
 * Keys of the metadata caches.
 */
public class CacheKeys {

    /**
     * The key of a table: its catalog, schema and name, in any case.
     */
    public static String build(String catalog, String schema, String table) {
        return (catalog + "\u0000" + schema + "\u0000" + table).toLowerCase();
    }
}

package VelroRia;

/**
 * A connection to the API: its session, API version and base URL, its log, and the tables'
 * keys it reads as snapshots.
 */
public abstract class Connection2 implements MetadataSource {

    /**
     * The connection's id in the logs.
     */
    public String id = "";
    private final Connection4 session = new Connection4();

    public Connection4 getSession() {
        return session;
    }

    public abstract int getApiVersion();

    /**
     * The base URL of the connection's API.
     */
    public abstract String getBaseUrl();

    /**
     * Writes a log line of the level and category, its {0}-style arguments filled in.
     */
    public abstract void log(int level, LogCategory category, String message, Object[] args) throws ConnectorException;

    public abstract DatasetSnapshot fetchForeignKeys(String catalog, String schema, String table) throws Exception;

    public abstract DatasetSnapshot fetchExportedKeys(String catalog, String schema, String table) throws Exception;
}

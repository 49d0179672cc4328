package VelroRia;

/**
 * A connection to the Analytics REST API: its properties (InstanceUrl, OAuthAccessToken,
 * ApiVersion, QueryLanguage, ...), its session and log, and the metadata it reads through the
 * API: a table's columns come from the dataset's or lens's own description. The datasets have
 * no keys.
 */
public class Connection2 implements MetadataSource, ConnectionProperties {

    /**
     * The connection's id in the logs.
     */
    public String id = "";
    /**
     * Every property read and write goes through this one Response; get, set and getNames only
     * delegate to it.
     */
    private final Response properties = new Response();
    /**
     * There is one session per connection. getSession, getJobConnection and openConnection all
     * answer this same instance, so rows set in it are shared by every caller.
     */
    private final Connection4 session = new Connection4(this);

    @Override
    public String get(String name) {
        return properties.get(name);
    }

    @Override
    public void set(String name, String value) {
        properties.set(name, value);
    }

    @Override
    public String[] getNames() {
        return properties.getNames();
    }

    public Connection4 getSession() {
        return session;
    }

    /**
     * The session the statements of a job run in.
     */
    public Connection4 getJobConnection() {
        return session;
    }

    public Connection4 openConnection() {
        return session;
    }

    /**
     * Logs the action; a write (insert, update, upsert, delete) is refused when ReadOnly is true.
     */
    public void checkPermission(String kind, String action) throws ConnectorException {
        // The action is logged before the ReadOnly check, so a refused action still appears in the
        // log.
        record(kind, action);
        // A missing or unreadable ReadOnly counts as false. On a read-only connection, only the
        // kind diskio passes.
        if (StringUtil.toBoolean(get("ReadOnly"), false) && !kind.equals("diskio")) {
            throw ErrorFactory.create(ErrorCategory.SQL, 0, "{0} is not allowed: the connection is read-only.", action);
        }
    }

    public void record(String kind, String action) throws ConnectorException {
        log(2, LogCategory.REQUESTS, "{0}: {1}", new Object[] { kind, action });
    }

    public String getCatalog() {
        return "CRMAnalytics";
    }

    public String getSchema() {
        return "CRMAnalytics";
    }

    public int getApiVersion() {
        // The version is parsed as a double and truncated, so "58.0" and "58.9" both give 58. An
        // empty ApiVersion means 58.0, and text that is no number throws NumberFormatException.
        return (int) Double.parseDouble(StringUtil.defaultIfEmpty(get("ApiVersion"), "58.0"));
    }

    /**
     * The base URL of the API: the InstanceUrl, without a trailing slash.
     */
    public String getBaseUrl() {
        return StringUtil.normalizeUrl(StringUtil.defaultIfEmpty(get("InstanceUrl"), ""), true);
    }

    /**
     * Appends a log line, its {0}-style arguments filled in, to the Logfile when Verbosity is at
     * least the line's level.
     */
    public void log(int level, LogCategory category, String message, Object[] args) throws ConnectorException {
        String file = get("Logfile");
        // With no Logfile, nothing is logged. Verbosity defaults to 1, so a level-2 line such as
        // record's is written only at Verbosity 2 or more.
        if (StringUtil.isNullOrEmpty(file) || level > StringUtil.toInt(get("Verbosity"), 1)) {
            return;
        }
        try {
            // Each line is prefixed by the local date-time and the category, and ends with a
            // newline.
            StringUtil.writeFile(java.time.LocalDateTime.now() + " [" + category + "] " + ErrorFactory.format(message, args) + "\n", file, true);
        } catch (java.io.IOException e) {
            // A failure to write the log fails the call that logged.
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * The columns of a table (Dataset_name or Lens_name) as the server describes it.
     */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table) throws ConnectorException {
        RequestContext context = new RequestContext(this);
        context.getParams().set("tablename", table);
        // The data source fills the context's columns from the server's description of the table
        // passed as tablename.
        new WaveLensDataSource().initialize(context);
        return context.getColumns();
    }

    @Override
    public Dataset[] getForeignKeys(String catalog, String schema, String table) {
        // Datasets have no keys, so both key lookups answer an empty array, never null.
        return new Dataset[0];
    }

    @Override
    public Dataset[] getExportedKeys(String catalog, String schema, String table) {
        return new Dataset[0];
    }

    public DatasetSnapshot fetchForeignKeys(String catalog, String schema, String table) {
        return new DatasetSnapshot(getForeignKeys(catalog, schema, table));
    }

    public DatasetSnapshot fetchExportedKeys(String catalog, String schema, String table) {
        return new DatasetSnapshot(getExportedKeys(catalog, schema, table));
    }

    @Override
    public String getProductName() {
        return "Salesforce CRM Analytics";
    }

    @Override
    public String getProductVersion() {
        // This is the truncated ApiVersion, e.g. 58 for "58.0".
        return String.valueOf(getApiVersion());
    }
}

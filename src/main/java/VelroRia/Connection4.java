package VelroRia;

/**
 * A session of a connection: the rows it holds by name, and the queries it runs on the connection.
 */
public class Connection4 {

    /**
     * Rows are held by name; setValues with a name already held replaces its rows.
     */
    private final java.util.Map<String, Row[]> values = new java.util.HashMap<>();
    private final Connection2 owner;

    public Connection4(Connection2 owner) {
        this.owner = owner;
    }

    public ResultSetHandle executeQuery(String sql) throws ConnectorException {
        return executeQuery(Query.parse(sql));
    }

    public ResultSetHandle executeQuery(QueryObject statement) throws ConnectorException {
        return executeQuery(new Query(statement));
    }

    /**
     * Runs a SELECT and answers its rows, with the columns of its select list (for *, those of
     * the first row).
     */
    private ResultSetHandle executeQuery(Query query) throws ConnectorException {
        RequestContext context = new RequestContext(owner);
        context.setProperty("query", query);
        new SaqlQueryBuilder2().execute(context);
        java.util.List<String> columns = new java.util.ArrayList<>();
        for (SelectItem item : query.getQueryObject().getSelectItems()) {
            // An alias ending in * expands to the first row's names. With no rows, it stays as the
            // alias itself.
            if (item.getAlias().endsWith("*") && !context.getRows().isEmpty()) {
                for (String name : context.getRows().get(0).getNames()) {
                    // Names starting with json: or @ are left out of a * expansion.
                    if (!name.startsWith("json:") && !name.startsWith("@")) {
                        columns.add(name);
                    }
                }
            } else {
                columns.add(item.getAlias());
            }
        }
        return new ResultSetHandle(columns, context.getRows());
    }

    public void setValues(String name, Row[] rows) {
        values.put(name, rows);
    }

    public boolean hasValue(String name) {
        return values.containsKey(name);
    }

    public Row[] getValues(String name) {
        // This is null for a name never set; hasValue tells that apart from a name set to null.
        return values.get(name);
    }
}

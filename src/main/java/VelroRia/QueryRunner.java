package VelroRia;

/**
 * Runs statements on a connection.
 */
public class QueryRunner {

    private Connection2 connection;
    private String sql;

    /**
     * Takes the statement to run on the connection; the kind is that of a query.
     */
    public QueryRunner prepare(Connection2 connection, int kind, String sql) {
        this.connection = connection;
        this.sql = sql;
        return this;
    }

    public ResultSetHandle execute(ParameterList parameters) throws ConnectorException {
        return connection.getSession().executeQuery(sql);
    }
}

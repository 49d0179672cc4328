package VelroRia;

/**
 * The request an operation runs on: a {@link RequestContext} whose properties are its attributes
 * (connection, query, stream:content, ...) and whose input values are its parameters. The rows
 * the operation answers go to the visitor the request was submitted with, else to its rows.
 */
public class Request extends RequestContext {

    /**
     * A request of the connection, with the connection's settings as its parameters.
     */
    public Request(Connection2 connection) {
        super(connection);
        // A request made by submit has no connection of its own: its connection comes from the
        // parent context's properties. So settings are only applied when a connection is given
        // here.
        if (connection != null) {
            ConnectionConfigurer.applyConnectionProperties(connection, getParams());
        }
    }

    public Object getAttribute(String name) {
        return getProperty(name);
    }

    public void setAttribute(String name, Object value) {
        setProperty(name, value);
    }

    public String getParameter(String name) {
        return getValue(name);
    }

    public Response createResponse() {
        return new Response();
    }

    /**
     * The row an INSERT or UPSERT ... VALUES writes: each column's value by its name.
     */
    public Response getCurrentRow() {
        Response row = createResponse();
        // The query property must hold a Query. A column with no default is written as empty text
        // rather than left out of the row.
        for (SelectItem column : ((Query) getProperty("query")).getQueryObject().getSelectItems()) {
            row.set(column.getAlias(), column.getDefault() == null ? "" : column.getDefault().getLiteral().asString(""));
        }
        return row;
    }

    /**
     * Sends the request the settings describe and answers the rows at its repeatElementXPath.
     */
    public Response[] execute(ReadRequest reader, Response settings) throws ConnectorException {
        return fetchRows(reader, settings);
    }

    public void setVariable(String name, String value) {
        setValue(name, value);
    }

    /**
     * Writes the row of the variables set.
     */
    public void close() {
        // Each call writes one row and starts an empty one, so a second close with no variables
        // set still writes a row.
        endRow();
    }
}

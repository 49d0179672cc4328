package VelroRia;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where a statement runs: the connection and query (as properties), the statement's input values
 * (parameters, such as tablename and rows@next), the rows it writes and the columns it
 * describes. It sends the HTTP requests that a command's settings describe (url, requestType,
 * postdata, with the OAuthAccessToken as bearer token) and reads the JSON answers into rows at
 * their repeatElementXPath; an error answer's message and code are read at the settings'
 * error paths, by default those of the API's error list and of the OAuth error.
 */
public class RequestContext {

    /**
     * One client serves every context. The 30 seconds bound only connecting; each request gets its
     * own timeout in send.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private final Map<String, Object> properties = new HashMap<>();
    private final Response params = new Response();
    private final List<Row> rows = new ArrayList<>();
    private final List<ColumnInfo> columns = new ArrayList<>();
    private final RowMeta rowMeta = new RowMeta();
    private Response columnProperties = new Response();
    private Row current = new Row();
    private boolean morePages;
    private Visitor visitor;
    private String filter = "*";

    public RequestContext(Connection2 connection) {
        properties.put("connection", connection);
    }

    /**
     * A context of the same connection and query, for a nested command with its own input values.
     */
    private RequestContext child(Response input) {
        // The new context has no connection; copying the properties gives it this context's
        // connection and query.
        return child(new RequestContext(null), input);
    }

    private RequestContext child(RequestContext child, Response input) {
        // The map is copied, so a property the child sets stays in the child. The objects in it,
        // such as the connection, are the same ones.
        child.properties.putAll(properties);
        if (input != null) {
            // Only the input goes into the child's parameters; this context's parameters are not
            // copied.
            StringUtil.applyDefaults(input, child.params, true);
        }
        return child;
    }

    /**
     * The property (an object such as the connection, or a value set as text), else the input
     * value of the name.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        // A property hides an input value of the same name, even when the property is null, since
        // the key is checked. Property names match case exactly; input names match in any case.
        return (T) (properties.containsKey(name) ? properties.get(name) : params.get(name));
    }

    /**
     * Keeps the properties set as text (such as the tokens of a sign-in) in the connection.
     */
    public void save() {
        Connection2 connection = (Connection2) properties.get("connection");
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            // Only text properties are saved; objects such as the connection and the query are
            // skipped.
            if (property.getValue() instanceof String) {
                connection.set(property.getKey(), (String) property.getValue());
            }
        }
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Response getParams() {
        return params;
    }

    public String getValue(String name) {
        return params.get(name);
    }

    public void setValue(String name, String value) {
        // Values go to the current row, not to the parameters, so getValue does not see them.
        current.set(name, value);
    }

    public Row createRow() {
        return new Row();
    }

    /**
     * A row for the visitor the context was submitted with, which takes it when it is committed;
     * without one, a committed row is one of the rows written.
     */
    public Response newResponse() {
        Response response = new Row();
        // Without a visitor a committed row lands in rows; executeQuery collects a command's rows
        // that way.
        response.setVisitor(visitor != null ? visitor : new Visitor() {
            @Override
            public void addResult(Response row) {
                rows.add((Row) row);
            }
        });
        return response;
    }

    /**
     * Runs the operation on a request of this connection and query, with the settings as its
     * parameters; the rows it answers go to the visitor.
     */
    public void submit(Listener operation, Response settings, Visitor visitor) throws ConnectorException {
        Request request = new Request(null);
        // The request is filled as a child, so it has this context's connection and query, with
        // the settings as its parameters. The visitor is set on the request, not on this context.
        child(request, settings).visitor = visitor;
        operation.execute(request);
    }

    public void executeOperation(Listener operation, Response settings, Visitor visitor) throws ConnectorException {
        submit(operation, settings, visitor);
    }

    /**
     * Keeps only the values whose names match the pattern in the rows written from now on.
     */
    public void filter(String pattern) {
        // The default "*" keeps every value.
        filter = pattern;
    }

    /**
     * Writes the current row (to the visitor the context was submitted with, if any), with each
     * column the row meta maps to one of its values, and starts a new one.
     */
    public void endRow() {
        Response row = newResponse();
        for (String name : current.getNames()) {
            // The filter applies only to the current row's own names; the mapped columns below are
            // added whatever the filter.
            if (WildcardMatcher.matches(name, filter)) {
                row.set(name, current.get(name));
            }
        }
        // A mapped column is filled only when the row has no value under its name yet, so a value
        // set directly wins. If the mapped name is missing, nothing is added, since setting null
        // adds no value.
        for (Map.Entry<String, String> column : rowMeta.columnMap.entrySet()) {
            if (column.getValue() != null && row.get(column.getKey()) == null) {
                row.set(column.getKey(), current.get(column.getValue()));
            }
        }
        row.commit();
        // A fresh row, so no value carries over into the next one.
        current = new Row();
    }

    public List<Row> getRows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setColumnProperty(String name, String value) {
        columnProperties.set(name, value);
    }

    /**
     * Adds the column that the column properties set so far describe (columnname, DataTypeName,
     * and the others as its attributes).
     */
    public void addColumn() {
        List<String> attributes = new ArrayList<>();
        for (String name : columnProperties.getNames()) {
            attributes.add(name);
            attributes.add(columnProperties.get(name));
        }
        int type = SqlTypeNames.typeOf(columnProperties.get("DataTypeName"));
        // VARCHAR columns get size 2000, other types 0. Attributes alternate name and value, e.g.
        // columnname, Id, DataTypeName, varchar.
        columns.add(new ColumnInfo(columnProperties.get("columnname"), type, type == Types.VARCHAR ? 2000 : 0, attributes));
        // Cleared so the next column starts with no properties.
        columnProperties = new Response();
    }

    public ColumnInfo[] getColumns() {
        return columns.toArray(new ColumnInfo[0]);
    }

    /**
     * Whether the last request filled a page that may have more rows after it; rows@next then
     * names the next page.
     */
    public boolean nextPage() {
        if (!morePages) {
            return false;
        }
        // rows@next counts pages from 0 when unset: the first call sets it to 1, the next to 2.
        params.set("rows@next", String.valueOf(StringUtil.toInt(params.get("rows@next"), 0) + 1));
        return true;
    }

    /**
     * Sends the request and answers the rows of its answer.
     */
    public Row[] fetchRows(JsonResponseParser parser, Response settings) throws ConnectorException {
        // repeatElementXPath decides which elements of the answer become rows.
        return parser.parse(send(settings), settings.get("repeatElementXPath")).toArray(new Row[0]);
    }

    /**
     * Describes the table of the task's dataset: each column as a row of its properties.
     */
    public Row[] fetchRows(WaveLensDataSource task, Row settings) throws ConnectorException {
        RequestContext child = child(settings);
        task.initialize(child);
        List<Row> columnRows = new ArrayList<>();
        for (ColumnInfo column : child.getColumns()) {
            Row row = new Row();
            // Only these four properties are copied; a column without one has no such value in its
            // row.
            for (String name : new String[] { "columnname", "DataTypeName", "other:saqlColumnName", "other:OLAPType" }) {
                if (column.getAttribute(name) != null) {
                    row.set(name, column.getAttribute(name));
                }
            }
            columnRows.add(row);
        }
        return columnRows.toArray(new Row[0]);
    }

    /**
     * Sends the request; each row of the answer goes to the executor, becomes the current row,
     * and is finished.
     */
    public void execute(JsonResponseParser parser, Row settings, StatementExecutor executor) throws ConnectorException {
        Row[] answer = fetchRows(parser, settings);
        for (Row row : answer) {
            // The map is filled only while empty, from the first row's names. A map already set
            // stays, and names that only later rows have are not mapped.
            if (rowMeta.columnMap.isEmpty()) {
                for (String name : row.getNames()) {
                    rowMeta.columnMap.put(StringUtil.toKey(name), name);
                }
            }
            // handleResponse sees the answer row before it becomes the current row; finish sees it
            // after.
            executor.handleResponse(row);
            // current holds a copy, so values set during finish change the copy, not the answer
            // row.
            current = new Row();
            for (String name : row.getNames()) {
                current.set(name, row.get(name));
            }
            executor.finish(row);
        }
        int pageSize = StringUtil.toInt(settings.get("PageSize"), 10000);
        // Paging is off unless canpaginatedata is set. With the default PageSize of 10000, an
        // answer of 10000 rows means another page may follow, and 9999 means the last.
        morePages = StringUtil.toBoolean(settings.get("canpaginatedata"), false) && answer.length >= pageSize;
    }

    public void execute(JsonResponseParser parser, Row settings, StatementExecutor executor, Object state) throws ConnectorException {
        execute(parser, settings, executor);
    }

    public void executeQuery(JsonResponseParser parser, Row settings, StatementExecutor executor) throws ConnectorException {
        execute(parser, settings, executor);
    }

    public void run(JsonResponseParser parser, Row settings, StatementExecutor executor) throws ConnectorException {
        execute(parser, settings, executor);
    }

    /**
     * Runs the command on this context's connection and query, with the settings as its input
     * values, and answers the rows it writes.
     */
    public Row[] executeQuery(SaqlQueryBuilder2 command, Row settings) throws ConnectorException {
        RequestContext child = child(settings);
        command.execute(child);
        return child.getRows().toArray(new Row[0]);
    }

    private String send(Response settings) throws ConnectorException {
        // GET when no type is set. The method is upper-cased, so "post" sends POST.
        String method = StringUtil.defaultIfEmpty(settings.get("requestType"), "GET").toUpperCase();
        String body = settings.get("postdata");
        // Timeout is in seconds, 60 when unset.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(settings.get("url"))).timeout(Duration.ofSeconds(
                StringUtil.toInt(settings.get("Timeout"), 60))).header("Accept", "application/json");
        // The settings' token wins over the connection's.
        String token = StringUtil.coalesce(settings.get("OAuthAccessToken"), ((Connection2) properties.get("connection")).get("OAuthAccessToken"));
        if (!StringUtil.isNullOrEmpty(token)) {
            request.header("Authorization", "Bearer " + token);
        }
        // Content-Type is sent only with a body; without postdata even a POST has no body.
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        HttpResponse<String> answer;
        try {
            answer = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 0, "The request to {0} failed: {1}", settings.get("url"), e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see the interrupt.
            Thread.currentThread().interrupt();
            throw ErrorFactory.wrap(e);
        }
        // Only statuses of 400 and above are errors; every other answer is read as rows.
        if (answer.statusCode() >= 400) {
            // Paths are tried in order. Without a message at any of them, the text is the status
            // and body, e.g. "HTTP 404: ...".
            String message = find(answer.body(), StringUtil.defaultIfEmpty(settings.get("errorMessagePaths"), "/json/[1]/message;/json/error_description"));
            String code = find(answer.body(), StringUtil.defaultIfEmpty(settings.get("errorCodePaths"), "/json/[1]/errorCode;/json/error"));
            ErrorDetails details = new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.DATA_SOURCE).code(answer.statusCode())
                    .message(StringUtil.defaultIfEmpty(message, "HTTP " + answer.statusCode() + ": " + answer.body()))
                    .error(new ErrorInfo(code, message)).build();
            throw new WrappedException(details);
        }
        return answer.body();
    }

    /**
     * The value at the first of the XPaths (joined by ';') that the JSON has, or null.
     */
    private static String find(String json, String paths) {
        if (paths == null) {
            return null;
        }
        try {
            JsonParser parser = new JsonParser();
            parser.setInput(json);
            for (String path : paths.split(";")) {
                if (parser.hasXPath(path)) {
                    parser.setXPath(path);
                    return parser.getValue();
                }
            }
        } catch (QueryException e) {
            return null;
        }
        return null;
    }

    /**
     * How the columns of the rows written map to the names of the answer's values, by column key.
     */
    public static class RowMeta {

        /**
         * Keys are StringUtil.toKey of an answer's value names; values are those names as
         * answered.
         */
        private HashMap<String, String> columnMap = new HashMap<>();

        public HashMap<String, String> getColumnMap() {
            return columnMap;
        }

        public void setColumnMap(HashMap<String, String> columnMap) {
            this.columnMap = columnMap;
        }
    }
}

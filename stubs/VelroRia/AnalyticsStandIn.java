package VelroRia;

// Stand-in for the Salesforce CRM Analytics REST API, which this machine cannot reach. It serves
// the datasets and lenses of a JSON data file on 127.0.0.1 (a free port) for the tests: the
// dataset and lens lists, a dataset version's xmdMain, a lens with its SAQL step, and queries,
// which answer the records of the dataset the query loads (SAQL load "id/version", or the SQL
// FROM "name"), applying only its offset and limit. Each request needs the data file's bearer
// token. It keeps the last query text for a test to read.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsStandIn implements AutoCloseable {

    private final JsonObject data;
    private final HttpServer server;
    private volatile String lastQuery;

    public AnalyticsStandIn(String dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(Paths.get(dataFile)), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/data/", this::handle);
        server.start();
    }

    /**
     * The base URL to set as InstanceUrl.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getToken() {
        return data.get("token").getAsString();
    }

    public String getLastQuery() {
        return lastQuery;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + getToken()).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "INVALID_SESSION_ID", "Session expired or invalid");
                return;
            }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/services/data/v[\\d.]+/wave/", "");
            String[] parts = path.split("/");
            JsonElement answer = null;
            if (path.equals("datasets") || path.equals("lenses")) {
                answer = list(path);
            } else if (parts.length == 4 && parts[0].equals("datasets") && parts[2].equals("versions")) {
                JsonObject dataset = find("datasets", "id", parts[1]);
                if (dataset != null && dataset.get("currentVersionId").getAsString().equals(parts[3])) {
                    JsonObject version = new JsonObject();
                    version.addProperty("id", parts[3]);
                    version.add("xmdMain", dataset.get("xmdMain"));
                    answer = version;
                }
            } else if (parts.length == 2 && parts[0].equals("lenses")) {
                answer = find("lenses", "id", parts[1]);
            } else if (path.equals("query") && exchange.getRequestMethod().equals("POST")) {
                JsonObject body = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                lastQuery = body.get("query").getAsString();
                answer = query(lastQuery, body.has("queryLanguage") && body.get("queryLanguage").getAsString().equals("SQL"));
            }
            if (answer == null) {
                error(exchange, 404, "NOT_FOUND", "The requested resource does not exist");
            } else {
                send(exchange, 200, answer.toString());
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "MALFORMED_QUERY", String.valueOf(e.getMessage()));
        }
    }

    private JsonObject list(String kind) {
        JsonArray items = new JsonArray();
        for (JsonElement item : data.getAsJsonArray(kind)) {
            JsonObject summary = item.getAsJsonObject().deepCopy();
            summary.remove("records");
            summary.remove("xmdMain");
            summary.remove("state");
            items.add(summary);
        }
        JsonObject answer = new JsonObject();
        answer.add(kind, items);
        return answer;
    }

    private JsonObject find(String kind, String key, String value) {
        for (JsonElement item : data.getAsJsonArray(kind)) {
            if (item.getAsJsonObject().get(key).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject query(String text, boolean sql) {
        Matcher m = sql ? Pattern.compile("(?i)FROM\\s+\"([^\"]+)\"").matcher(text) : Pattern.compile("load\\s+\"([^\"/]+)/([^\"]+)\"").matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("The query loads no dataset.");
        }
        JsonObject dataset = sql ? find("datasets", "name", m.group(1)) : find("datasets", "id", m.group(1));
        if (dataset == null) {
            throw new IllegalArgumentException("Unknown dataset " + m.group(1) + ".");
        }
        JsonArray records = dataset.getAsJsonArray("records");
        int offset = last(text, sql ? "(?i)OFFSET\\s+(\\d+)" : "=\\s*offset\\s+\\w+\\s+(\\d+)", 0);
        int limit = last(text, sql ? "(?i)LIMIT\\s+(\\d+)" : "=\\s*limit\\s+\\w+\\s+(\\d+)", Integer.MAX_VALUE);
        JsonArray page = new JsonArray();
        for (int i = offset; i < records.size() && i < offset + (long) limit; i++) {
            page.add(records.get(i));
        }
        JsonArray columns = new JsonArray();
        for (Map.Entry<String, JsonElement> field : records.get(0).getAsJsonObject().entrySet()) {
            JsonObject column = new JsonObject();
            column.addProperty("name", field.getKey());
            column.addProperty("type", field.getValue().getAsJsonPrimitive().isNumber() ? "numeric" : "string");
            columns.add(column);
        }
        JsonObject metadata = new JsonObject();
        metadata.add("columns", columns);
        JsonObject results = new JsonObject();
        results.add("records", page);
        results.add("metadata", metadata);
        JsonObject answer = new JsonObject();
        answer.addProperty("query", text);
        answer.add("results", results);
        return answer;
    }

    private static int last(String text, String regex, int defaultValue) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int value = defaultValue;
        while (m.find()) {
            value = Integer.parseInt(m.group(1));
        }
        return value;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonArray errors = new JsonArray();
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("message", message);
        errors.add(error);
        send(exchange, status, errors.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

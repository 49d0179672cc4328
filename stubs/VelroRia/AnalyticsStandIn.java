package VelroRia;

// Stand-in for the Salesforce CRM Analytics REST API, which this machine cannot reach. It serves
// the datasets and lenses of a JSON data file on 127.0.0.1 (a free port) for the tests: the
// dataset and lens lists, a dataset version's xmdMain, a lens with its SAQL step, and queries,
// which answer the records of the dataset the query loads (SAQL load "id/version", or the SQL
// FROM "name"), applying its equality and IN filters on text values, its offset and its limit;
// the upload jobs (sObjects InsightsExternalData and InsightsExternalDataPart), whose gzip'd CSV
// parts it applies to the dataset when the job is processed; and a version's xmds/system. Each
// request needs the data file's bearer token. It keeps the last query text for a test to read.
// As a plain sign-in stand-in, /services/oauth2/token answers that token and its own URL as
// instance_url for a well-formed request of the data file's app: an authorization code (with
// the client secret when the app requires it), its refresh token, or a JWT bearer assertion
// (RS256, iss the app, sub, aud, exp not passed; the signature is kept for the test to check).

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsStandIn implements AutoCloseable {

    private static final Pattern RENAME_ITEM = Pattern.compile("'([^']+)'\\s+as\\s+'([^']+)'");

    private final JsonObject data;
    private final HttpServer server;
    private volatile String lastQuery;
    private volatile String lastAssertion;
    private final Map<String, JsonObject> jobs = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();

    public AnalyticsStandIn(String dataFile) throws IOException {
        data = new Gson().fromJson(Files.readString(Paths.get(dataFile)), JsonObject.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/data/", this::handle);
        server.createContext("/services/oauth2/token", this::token);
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

    public String getLastAssertion() {
        return lastAssertion;
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(java.net.URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length < 2 ? "" : java.net.URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        JsonObject app = data.getAsJsonObject("oauth");
        String clientId = app.get("clientId").getAsString();
        String grant = String.valueOf(form.get("grant_type"));
        String refused = null;
        try {
            if (grant.equals("authorization_code")) {
                refused = form.get("code") == null || form.get("code").isEmpty() || !clientId.equals(form.get("client_id")) ? "invalid_grant"
                        : form.get("client_secret") == null ? (app.get("requireSecret").getAsBoolean() ? "invalid_client" : null)
                        : form.get("client_secret").equals(app.get("clientSecret").getAsString()) ? null : "invalid_client";
            } else if (grant.equals("refresh_token")) {
                refused = clientId.equals(form.get("client_id")) && app.get("refreshToken").getAsString().equals(form.get("refresh_token"))
                        ? null : "invalid_grant";
            } else if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
                String[] jwt = form.get("assertion").split("\\.");
                Base64.Decoder base64 = Base64.getUrlDecoder();
                JsonObject header = new Gson().fromJson(new String(base64.decode(jwt[0]), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject claims = new Gson().fromJson(new String(base64.decode(jwt[1]), StandardCharsets.UTF_8), JsonObject.class);
                boolean wellFormed = jwt.length == 3 && header.get("alg").getAsString().equals("RS256") && clientId.equals(claims.get("iss").getAsString())
                        && !claims.get("sub").getAsString().isEmpty() && claims.has("aud")
                        && claims.get("exp").getAsLong() > System.currentTimeMillis() / 1000;
                refused = wellFormed ? null : "invalid_grant";
                lastAssertion = form.get("assertion");
            } else {
                refused = "unsupported_grant_type";
            }
        } catch (RuntimeException e) {
            refused = "invalid_grant";
        }
        JsonObject answer = new JsonObject();
        if (refused != null) {
            answer.addProperty("error", refused);
            answer.addProperty("error_description", refused.equals("invalid_client") ? "invalid client credentials" : "authentication failure");
            send(exchange, 400, answer.toString());
            return;
        }
        // Every grant answers the data file's one fixed access token, whereas Salesforce issues a
        // new session token.
        answer.addProperty("access_token", getToken());
        if (grant.equals("authorization_code")) {
            answer.addProperty("refresh_token", app.get("refreshToken").getAsString());
        }
        answer.addProperty("instance_url", getUrl());
        answer.addProperty("token_type", "Bearer");
        send(exchange, 200, answer.toString());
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
            if (path.matches("/services/data/v[\\d.]+/sobjects/.*")) {
                answer = upload(exchange, path.replaceFirst("^/services/data/v[\\d.]+/sobjects/", ""));
            } else if (parts.length == 6 && parts[0].equals("datasets") && path.endsWith("/xmds/system")) {
                JsonObject dataset = find("datasets", "id", parts[1]);
                answer = dataset != null && dataset.get("currentVersionId").getAsString().equals(parts[3]) ? dataset.get("xmdMain") : null;
            } else if (path.equals("datasets") || path.equals("lenses")) {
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
            } else if (answer.isJsonNull()) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                send(exchange, 200, answer.toString());
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "MALFORMED_QUERY", String.valueOf(e.getMessage()));
        }
    }

    /**
     * InsightsExternalData: POST creates a job, GET answers it, PATCH with Action=Process applies
     * its parts (204). InsightsExternalDataPart: POST adds a base64 part to a job.
     */
    private JsonElement upload(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        JsonObject body = method.equals("GET") ? null
                : new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (path.equals("InsightsExternalData") && method.equals("POST")) {
            String id = String.format("06V%012d", jobs.size() + 1);
            body.addProperty("Id", id);
            body.addProperty("Status", "New");
            jobs.put(id, body);
            uploads.put(id, new TreeMap<>());
            answer.addProperty("id", id);
            return answer;
        } else if (path.equals("InsightsExternalDataPart") && method.equals("POST")) {
            uploads.get(body.get("InsightsExternalDataId").getAsString()).put(body.get("PartNumber").getAsInt(),
                    Base64.getDecoder().decode(body.get("DataFile").getAsString()));
            answer.addProperty("id", body.get("InsightsExternalDataId").getAsString() + "-" + body.get("PartNumber").getAsInt());
            return answer;
        }
        JsonObject job = jobs.get(path.replaceFirst("^InsightsExternalData/", ""));
        if (job != null && method.equals("GET")) {
            return job;
        } else if (job != null && method.equals("PATCH") && body.get("Action").getAsString().equals("Process")) {
            // The parts are applied right away inside the PATCH, so Status is already Completed or
            // Failed when the 204 goes out. Salesforce instead queues the job and processes it
            // asynchronously.
            process(job);
            return com.google.gson.JsonNull.INSTANCE;
        }
        return null;
    }

    /**
     * Applies the CSV of the job's parts to its dataset as its Operation says: Append, Overwrite,
     * or Upsert and Delete by the field the MetadataJson marks isUniqueId.
     */
    private void process(JsonObject job) throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        for (byte[] part : uploads.get(job.get("Id").getAsString()).values()) {
            gzip.write(part);
        }
        String csv = new String(new GZIPInputStream(new ByteArrayInputStream(gzip.toByteArray())).readAllBytes(), StandardCharsets.UTF_8);
        List<CSVRecord> rows = CSVFormat.DEFAULT.builder().setHeader().get().parse(new java.io.StringReader(csv)).getRecords();
        JsonObject dataset = find("datasets", "name", job.get("EdgemartAlias").getAsString());
        String uniqueId = null;
        if (job.has("MetadataJson")) {
            for (JsonElement field : com.google.gson.JsonParser.parseString(job.get("MetadataJson").getAsString()).getAsJsonObject()
                    .getAsJsonArray("objects").get(0).getAsJsonObject().getAsJsonArray("fields")) {
                if (field.getAsJsonObject().has("isUniqueId") && field.getAsJsonObject().get("isUniqueId").getAsBoolean()) {
                    uniqueId = field.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        String operation = job.get("Operation").getAsString();
        if (dataset == null || (uniqueId == null && (operation.equals("Upsert") || operation.equals("Delete")))) {
            job.addProperty("Status", "Failed");
            job.addProperty("StatusMessage", dataset == null ? "Unknown dataset." : "The metadata has no unique id field.");
            return;
        }
        JsonArray records = dataset.getAsJsonArray("records");
        JsonObject typed = records.isEmpty() ? new JsonObject() : records.get(0).getAsJsonObject();
        if (operation.equals("Overwrite")) {
            records = new JsonArray();
            dataset.add("records", records);
        }
        for (CSVRecord row : rows) {
            JsonObject record = null;
            for (int i = 0; uniqueId != null && i < records.size(); i++) {
                if (records.get(i).getAsJsonObject().get(uniqueId).getAsString().equals(row.get(uniqueId))) {
                    record = records.get(i).getAsJsonObject();
                }
            }
            if (operation.equals("Delete")) {
                records.remove(record);
                continue;
            } else if (record == null) {
                record = new JsonObject();
                records.add(record);
            }
            for (Map.Entry<String, String> value : row.toMap().entrySet()) {
                if (value.getValue().isEmpty()) {
                    continue;
                }
                // A column is numeric only when the first stored record holds a number under that
                // name. Salesforce instead types uploaded columns from the job's MetadataJson.
                boolean number = typed.has(value.getKey()) && typed.get(value.getKey()).getAsJsonPrimitive().isNumber();
                record.add(value.getKey(), number ? new com.google.gson.JsonPrimitive(new java.math.BigDecimal(value.getValue()))
                        : new com.google.gson.JsonPrimitive(value.getValue()));
            }
        }
        job.addProperty("Status", "Completed");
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
        Matcher m = sql ? Pattern.compile("(?i)FROM\\s+\"([^\"]+)\"").matcher(text.replaceAll("\\([^()]*\\)", "")) : Pattern.compile("load\\s+\"([^\"/]+)/([^\"]+)\"").matcher(text);
        if (!m.find()) {
            throw new IllegalArgumentException("The query loads no dataset.");
        }
        JsonObject dataset = sql ? find("datasets", "name", m.group(1)) : find("datasets", "id", m.group(1));
        if (dataset == null) {
            throw new IllegalArgumentException("Unknown dataset " + m.group(1) + ".");
        }
        JsonArray records = dataset.getAsJsonArray("records");
        // Only equality and IN filters, the offset and the limit are applied. Grouping,
        // aggregates, ordering and other filters are ignored, so rows come back as stored apart
        // from 'x' as 'y' renames. The real query endpoint evaluates the whole query.
        Matcher filter = Pattern.compile(sql ? "\"(\\w+)\"\\s*(?:=|IN)\\s*(\\('[^)]*\\)|'[^']*')"
                : "'(\\w+)'\\s*(?:==|in)\\s*(\\[[^\\]]*\\]|\"[^\"]*\")").matcher(text);
        while (filter.find()) {
            List<String> values = new java.util.ArrayList<>();
            for (Matcher value = Pattern.compile(sql ? "'([^']*)'" : "\"([^\"]*)\"").matcher(filter.group(2)); value.find();) {
                values.add(value.group(1));
            }
            JsonArray kept = new JsonArray();
            for (JsonElement record : records) {
                if (values.contains(record.getAsJsonObject().get(filter.group(1)).getAsString())) {
                    kept.add(record);
                }
            }
            records = kept;
        }
        int offset = last(text, sql ? "(?i)OFFSET\\s+(\\d+)" : "=\\s*offset\\s+\\w+\\s+(\\d+)", 0);
        int limit = last(text, sql ? "(?i)LIMIT\\s+(\\d+)" : "=\\s*limit\\s+\\w+\\s+(\\d+)", Integer.MAX_VALUE);
        JsonArray page = new JsonArray();
        for (int i = offset; i < records.size() && i < offset + (long) limit; i++) {
            page.add(renamed(records.get(i).getAsJsonObject(), text));
        }
        JsonArray columns = new JsonArray();
        JsonObject first = records.size() > 0 ? renamed(records.get(0).getAsJsonObject(), text) : new JsonObject();
        for (Map.Entry<String, JsonElement> field : first.entrySet()) {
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

    /**
     * A copy of the record with its fields named as the query's 'field' as 'name' items say.
     */
    private static JsonObject renamed(JsonObject record, String text) {
        JsonObject copy = record.deepCopy();
        for (Matcher m = RENAME_ITEM.matcher(text); m.find();) {
            if (record.has(m.group(1)) && !m.group(1).equals(m.group(2))) {
                copy.remove(m.group(1));
                copy.add(m.group(2), record.get(m.group(1)));
            }
        }
        return copy;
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

package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the operations that send their own requests to the API: a request body and a
 * metadata document built by path, the settings (the request's parameters over the connection's
 * properties), and the output row that goes to the request's visitor.
 */
public abstract class AbstractExporter {

    protected Request context;
    protected Response properties;
    protected Response options;
    protected Response output;
    protected JsonBuilder requestBody = new JsonBuilder();
    protected JsonBuilder metadata = new JsonBuilder();

    /**
     * Takes the request's parameters as settings, over the connection's properties unless a
     * command has already applied them (baseurl is set).
     */
    protected void initialize(Request request) throws ConnectorException {
        context = request;
        properties = request.createResponse();
        // A command that has already applied the connection's properties sets baseurl, so they are
        // not applied a second time.
        if (request.getParameter("baseurl") == null) {
            ConnectionConfigurer.applyConnectionProperties((Connection2) request.getAttribute("connection"), properties);
        }
        // The parameters are applied after the connection's properties, so a parameter given on
        // the request takes their place.
        StringUtil.applyDefaults(request.getParams(), properties, true);
        // options and properties are the same object, so a change through either shows in both.
        options = properties;
        output = request.newResponse();
    }

    protected void prepare(Request request) throws ConnectorException {
        initialize(request);
    }

    /**
     * Runs the operation: its export.
     */
    public void execute(Request request) throws QueryException {
        export(request);
    }

    public void export(Request request) throws QueryException {
        // Only subclasses that export override this; every other operation throws here, named by
        // its class.
        throw ErrorFactory.create(0, "{0} does not export.", getClass().getSimpleName());
    }

    public String getOutput() {
        return metadata.toString();
    }

    /**
     * Whether a PKCE sign-in failed because the app requires its client secret (invalid_client).
     */
    public static boolean isClientSecretRequired(String tokenResponse, String message, String authScheme) {
        // String.valueOf turns a null response or message into the text "null", so neither needs a
        // null check before contains.
        return StringUtil.equalsIgnoreCase(authScheme, "OAuthPKCE")
                && (String.valueOf(tokenResponse).contains("invalid_client") || String.valueOf(message).contains("invalid_client"));
    }

    public String getDescription() {
        return getClass().getSimpleName();
    }

    protected void setJson(String path, String value) {
        requestBody.setValue(path, value, JsonLevel.STRING);
    }

    protected void setJson(String path, String value, int type) {
        requestBody.setValue(path, value, type);
    }

    protected JsonRecord[] post(String url) throws QueryException {
        return request(url, "POST");
    }

    /**
     * Sends the request body (none for GET) to the URL and answers the JSON document as a row.
     */
    protected JsonRecord[] request(String url, String method) throws QueryException {
        Row settings = new Row();
        // Each request copies the settings into a new row, so the url, method and body set below
        // never stay in properties.
        StringUtil.applyDefaults(properties, settings, true);
        settings.set("url", url);
        settings.set("requestType", method);
        // A GET sends no body even when requestBody holds values.
        settings.set("postdata", method.equals("GET") ? null : requestBody.toString());
        // The document's root is the repeated element, so the whole document comes back as one
        // row.
        settings.set("repeatElementXPath", "/json");
        List<JsonRecord> records = new ArrayList<>();
        for (Row row : context.fetchRows(new JsonResponseParser(), settings)) {
            JsonRecord record = new JsonRecord();
            StringUtil.applyDefaults(row, record, true);
            records.add(record);
        }
        return records.toArray(new JsonRecord[0]);
    }
}

package VelroRia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The HTTP client of a {@link SalesforceConnection}: its URL (scheme, host), agent, cookie and
 * settings (KeepAlive=false closes the connection after each answer), and the headers (names in
 * canonical form, Persistent-Auth) and body of the last answer. The session id is the bearer
 * token the last request carried; the server endpoint is the URL it went to.
 */
public class KeyWrapper {

    private final KeyAlias alias;
    private final Response settings = new Response();
    private final List<String[]> headers = new ArrayList<>();
    private String url;
    private String host;
    private String scheme;
    private String agent;
    private String cookie;
    private EventHandler eventHandler;
    private OutputStream outputStream;
    private InputStream inputStream;
    private HttpURLConnection connection;
    private String sessionId;
    private String endpoint;
    private long transferred;
    private boolean ready = true;

    public KeyWrapper(KeyAlias alias) {
        this.alias = alias;
    }

    /**
     * Sets a setting given as name=value; ResetTransferredData counts the bytes read from 0.
     */
    public void config(String setting) {
        int eq = setting.indexOf('=');
        // A setting that has no '=' or starts with '=' is not stored. Only ResetTransferredData
        // acts without a value.
        if (eq > 0) {
            settings.set(setting.substring(0, eq), setting.substring(eq + 1));
        } else if (setting.equalsIgnoreCase("ResetTransferredData")) {
            transferred = 0;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Where the body of the answers is written.
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Where the body of a request without one is read from.
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Sends the request to its path under the URL and reads the answer's headers and body.
     */
    public void execute(ApiRequest request) throws TransportException {
        // The client stays not ready while a request runs. The finally block sets it back even
        // when the request fails.
        ready = false;
        try {
            URI base = URI.create(url);
            endpoint = scheme + "://" + host + (base.getPort() < 0 ? "" : ":" + base.getPort()) + base.getRawPath() + request.path;
            connection = (HttpURLConnection) URI.create(endpoint).toURL().openConnection();
            connection.setRequestMethod(request.method);
            if (agent != null) {
                connection.setRequestProperty("User-Agent", agent);
            }
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // KeepAlive defaults to true, so only an explicit false asks the server to close the
            // connection.
            if (!StringUtil.toBoolean(settings.get("KeepAlive"), true)) {
                connection.setRequestProperty("Connection", "close");
            }
            // Request headers are set after the agent and cookie, so a User-Agent or Cookie header
            // in the request replaces them.
            for (String name : request.headers.getNames()) {
                connection.setRequestProperty(name, request.headers.get(name));
            }
            String authorization = StringUtil.defaultIfEmpty(request.headers.get("Authorization"), "");
            // Only a Bearer authorization changes the session id; any other request keeps the
            // previous one. The 7 is the length of "Bearer ".
            sessionId = authorization.startsWith("Bearer ") ? authorization.substring(7) : sessionId;
            // A body given as text wins over the input stream. With neither, no body is sent.
            byte[] body = request.body != null ? StringUtil.toBytes(request.body) : inputStream != null ? inputStream.readAllBytes() : null;
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            // For status 400 and above the error stream is read. It can be null, and the body is
            // then empty.
            InputStream answer = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            headers.clear();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key. It is skipped, so it
                // never becomes a header.
                String name = header.getKey() == null ? null : canonical(header.getKey());
                for (String value : name == null ? List.<String>of() : header.getValue()) {
                    headers.add(new String[] { name, value });
                    if (eventHandler != null) {
                        eventHandler.onHeader(name, value);
                    }
                }
            }
            byte[] data = answer == null ? new byte[0] : answer.readAllBytes();
            // The count grows across requests until ResetTransferredData sets it back to 0.
            transferred += data.length;
            if (outputStream != null) {
                outputStream.write(data);
            }
        } catch (IOException e) {
            throw new TransportException("The request to " + endpoint + " failed: " + e.getMessage());
        } finally {
            ready = true;
        }
    }

    /**
     * Each word of a header name capitalized: persistent-auth is Persistent-Auth.
     */
    private static String canonical(String name) {
        StringBuilder canonical = new StringBuilder(name.toLowerCase());
        for (int i = 0; i < canonical.length(); i++) {
            // For example, CONTENT-type becomes Content-Type.
            if (i == 0 || canonical.charAt(i - 1) == '-') {
                canonical.setCharAt(i, Character.toUpperCase(canonical.charAt(i)));
            }
        }
        return canonical.toString();
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public String getHeaderName(int index) {
        return headers.get(index)[0];
    }

    public String getHeaderValue(int index) {
        return headers.get(index)[1];
    }

    public void clearHeaders() {
        headers.clear();
    }

    /**
     * Makes the client ready for a new request.
     */
    public void reset() {
        // This only marks the client ready; it does not close the connection.
        ready = true;
    }

    public boolean isConnected() {
        // True from the first request until disconnect, whether or not the socket is still open.
        return connection != null;
    }

    public boolean isReady() {
        return ready;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getInstanceUrl() {
        URI base = URI.create(url);
        // Keeps the URL's scheme, host and port and drops its path.
        return base.getScheme() + "://" + base.getRawAuthority();
    }

    public String getServerEndpoint() {
        return endpoint;
    }

    public void disconnect() throws TransportException {
        if (connection != null) {
            connection.disconnect();
            // Cleared so that isConnected is false afterwards and a second disconnect does
            // nothing.
            connection = null;
        }
    }
}

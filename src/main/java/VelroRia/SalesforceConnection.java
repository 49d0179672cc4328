/*
 * Wraps one DefaultKeyWrapper that carries out the requests and is handed back to callers so they
 * can read the response. The connected flag is set only by setConnected and cleared only by a
 * successful disconnect. connect resets the wrapper between uses and picks up the persistent-auth
 * state from the last response headers. isLoggedIn needs both a ready wrapper and that
 * persistent-auth state.
 */
package VelroRia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Owns the HTTP client used for REST calls, configures it and tracks the
 * connection state and the persistent authentication flag.
 */
public class SalesforceConnection {

    private boolean connected;
    private long transferredBytes;
    private int port;
    private String url;
    /**
     * Once connect sets this to true, nothing in this class sets it back to false.
     */
    private boolean persistentAuth = false;
    private DefaultKeyWrapper connection;

    public String getUrl() { return url; }
    public long getTransferredBytes() { return transferredBytes; }
    public boolean isConnected() { return connected; }


    public boolean isReady() {
        return connection.isConnected() && connection.isReady();
    }

    public boolean isLoggedIn() {
        return isReady() && persistentAuth;
    }


    public String getSessionId() { return connection.getSessionId(); }
    public String getInstanceUrl() { return connection.getInstanceUrl(); }
    public String getServerEndpoint() { return connection.getServerEndpoint(); }

    public SalesforceConnection(String url, int port) {
        this.url = url;
        this.connection = new DefaultKeyWrapper(null);
        this.port = port;
        // The keep-alive options are applied only when a URL is given here; a later setUrl does
        // not add them.
        if (this.url != null && this.url.length() > 0) {
            this.connection.config("KeepAlive=True");
            this.connection.config("PreserveConnection=true");
        }
        this.connected = false;
    }

    public void setUrl(String url) {
        this.url = url;
        // Host and scheme are set from the parsed URI first. If parsing fails they keep their old
        // values, but the new URL is still passed on.
        applyUri(url);
        connection.setUrl(url);
    }

    public void setAgent(String agent) {
        connection.setAgent(agent);
    }

    public void setCookie(String cookie) {
        connection.setCookie(cookie);
    }

    public DefaultKeyWrapper execute(ApiRequest request) {
        connection.execute(request);
        return connection;
    }

    public void connect(long transferred) {
        // A negative argument keeps the current count. reconnect passes 0, which resets it.
        if (transferred >= 0L) {
            transferredBytes = transferred;
        }
        connection.setEventHandler((EventHandler) null);
        connection.setOutputStream((OutputStream) null);
        connection.setInputStream((InputStream) null);
        connection.config("ResetTransferredData");
        // This local shadows the field. The headers are scanned before clearHeaders and reset run.
        // Because the loop does not stop at a match, the last Persistent-Auth header decides. The
        // header name is matched case-sensitively and the value ignoring case.
        boolean persistentAuth = false;
        for (int i = 0; i < connection.getHeaderCount(); i++) {
            if (!connection.getHeaderName(i).equals("Persistent-Auth")) {
                continue;
            }
            persistentAuth = connection.getHeaderValue(i).equalsIgnoreCase("true");
        }
        connection.clearHeaders();
        connection.reset();

        // A false result never clears the field, so persistent auth stays on once it has been
        // seen.
        if (persistentAuth) {
            connection.config("PostDataAfterNegotiate=false");
            this.persistentAuth = true;
        }
    }

    void reconnect() {
        connect(0);
    }

    void setConnected() {
        connected = true;
    }

    void disconnect() {
        try {
            connection.setEventHandler((EventHandler) null);
            connection.disconnect();
            // If disconnect throws, the error is logged and connected stays true.
            connected = false;
        } catch (TransportException e) {
            ErrorLog.log(e);
        }
    }

    private void applyUri(String raw) {
        try {
            URI uri = new URI(raw);
            connection.setHost(uri.getHost());
            connection.setScheme(uri.getScheme());
        } catch (URISyntaxException ignore) {
        }
    }
}

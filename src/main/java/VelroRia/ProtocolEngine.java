package VelroRia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A {@link SocketConnection} to a remote host and port, from a local host and port when they
 * are set, TLS when Secure is on. With AutoConnect it connects as soon as the remote port is
 * set, else on the first record. It reads what the peer sends in the background and reports each
 * line as text of the last record's id.
 */
class ProtocolEngine extends SocketConnection {

    private final EngineCallbacks callbacks;
    /**
     * volatile because the reader thread reads it while send() writes it.
     */
    private volatile int lastId;
    private long sentBytes;

    public ProtocolEngine(EngineCallbacks callbacks, Object owner) {
        super(null, owner);
        this.callbacks = callbacks;
    }

    public void setAutoConnect(boolean autoConnect) {
        put("AutoConnect", autoConnect);
    }

    public void setLocalHost(String host) {
        put("LocalHost", host);
    }

    public void setLocalPort(int port) {
        put("LocalPort", port);
    }

    public void setRemoteHost(String host) {
        put("RemoteHost", host);
        setHost(host);
    }

    public void setSecure(boolean secure) {
        put("Secure", secure);
        setUseSsl(secure);
    }

    public void setRemotePort(int port) {
        put("RemotePort", port);
        setPort(port);
        // Connects here only when AutoConnect is on, no connect is underway and there is no
        // socket. AutoConnect, LocalHost, LocalPort and Secure must therefore be set before
        // RemotePort.
        if (!starting() && flag("AutoConnect") && socket == null) {
            connect();
        }
    }

    /**
     * Sets ("Name=Value") or answers ("Name") a setting.
     */
    public String config(String setting) {
        try {
            return configure(setting);
        } catch (Exception e) {
            // Any failure, for either a set or a read, becomes error 101 with the setting's text.
            throw new ComponentException(101, "Invalid setting " + setting + ": " + e.getMessage());
        }
    }

    @Override
    public void send(Command command) {
        // A negative code leaves lastId as it was, so later lines keep the earlier id.
        if (command.getCode() >= 0) {
            lastId = command.getCode();
            callbacks.onCode(lastId);
        }
        try {
            super.send(command);
        } catch (SocketError e) {
            // Socket failures are reported as error 100.
            throw new ComponentException(100, e.getMessage());
        }
    }

    @Override
    protected void bind(Socket s) throws IOException {
        // Binds only when a local host or port is set. For example, LocalPort 5000 alone binds
        // port 5000 on all addresses, and a host with port 0 lets the system pick the port.
        if (!text("LocalHost").isEmpty() || number("LocalPort") > 0) {
            s.bind(text("LocalHost").isEmpty() ? new InetSocketAddress(number("LocalPort"))
                    : new InetSocketAddress(text("LocalHost"), number("LocalPort")));
        }
    }

    @Override
    protected void connectedEvent(String address) {
        callbacks.onName(address);
        // The socket is captured now, so the reader keeps reading this one even if the field
        // changes.
        Socket connected = socket;
        Thread reader = new Thread(() -> {
            int lines = 0;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connected.getInputStream(), charset()));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines++;
                    trace("< " + line);
                    // Each line gets the id that is current when it arrives, not necessarily the
                    // id of the record it answers.
                    callbacks.onText(lastId, line);
                }
            } catch (IOException e) {
                // After a read error, onLimit still runs with the lines read so far.
                callbacks.onPair("error", e.getMessage());
            }
            callbacks.onLimit(lines);
        });
        // A daemon thread does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    protected void sentEvent(int total, String line) {
        // total is the running count of bytes sent. The range reported spans 0 to the line's
        // length.
        sentBytes = total;
        callbacks.onRange(lastId, sentBytes, 0, line.length());
    }

    @Override
    protected void trace(String line) {
        if (number("TraceLevel") > 0) {
            callbacks.onPair("trace", line);
        }
    }
}

/*
 * Sends command lines over a plain or TLS socket and reads replies up to a terminator, reporting
 * each step to a SocketCallback. Settings are kept by name through put and read back with flag,
 * number and text, so Host, Port, UseSsl and KeepAlive only take effect at the next connect, while
 * Timeout also changes an open socket at once. send connects lazily and then writes; receive needs
 * an earlier connect and notes when the peer closed, which decides whether the next send
 * reconnects or fails. Events go through protected hooks that subclasses can override.
 */
package VelroRia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A TCP client connection, TLS when UseSsl is on, that sends command lines (CRLF-terminated,
 * in EBCDIC when Ebcdic is on) and reads replies. It connects on the first command, trying
 * RetryCount more times; after the peer closed it, it connects again only with AutoReconnect.
 * Timeout and KeepAlive are in seconds (0: none). A command "Name=Value" that names one of its
 * settings sets it instead of being sent. With TraceLevel above 0 each line is also reported.
 */
class SocketConnection extends EngineBase {

    private final SocketCallback callback;
    protected Socket socket;
    private InputStream in;
    /**
     * Set when a read hits end of stream and cleared by each successful connect.
     */
    private boolean closedByPeer;
    /**
     * Running byte total over every send, CRLF included, kept across reconnects; sending "HELP" in
     * UTF-8 adds 6.
     */
    private int sent;

    public SocketConnection(SocketCallback callback, Object owner) {
        this.callback = callback;
    }

    public void setEbcdic(boolean ebcdic) {
        put("Ebcdic", ebcdic);
    }

    public void setCipherKey(byte[] key) {
        // ISO-8859-1 maps each byte to one char, so the key's bytes survive one-to-one as a string
        // setting.
        put("CipherKey", new String(key, StandardCharsets.ISO_8859_1));
    }

    public void setUseSsl(boolean useSsl) {
        put("UseSsl", useSsl);
    }

    public void setAutoReconnect(boolean autoReconnect) {
        put("AutoReconnect", autoReconnect);
    }

    public void setTraceLevel(int level) {
        put("TraceLevel", level);
    }

    public void setHost(String host) {
        put("Host", host);
    }

    public void setPort(int port) {
        put("Port", port);
    }

    public void setTimeout(int seconds) {
        put("Timeout", seconds);
        try {
            if (socket != null) {
                // Seconds become milliseconds; on a Java socket 0 means reads wait without limit.
                socket.setSoTimeout(seconds * 1000);
            }
        } catch (IOException e) {
            throw new SocketError(e.getMessage());
        }
    }

    public void setRetryCount(int count) {
        put("RetryCount", count);
    }

    public void setKeepAlive(int seconds) {
        put("KeepAlive", seconds);
    }

    public SSLSocket getSslSocket() {
        return socket instanceof SSLSocket ? (SSLSocket) socket : null;
    }

    protected Charset charset() {
        return flag("Ebcdic") ? Charset.forName("IBM1047") : StandardCharsets.UTF_8;
    }

    public void send(Command command) {
        String text = command.getText();
        int eq = text.indexOf('=');
        // eq > 0 needs a non-empty name before '='. With code -1, "Timeout=30" changes the
        // setting; with code 220 the same text is sent as a line.
        if (command.getCode() < 0 && eq > 0 && setter(text.substring(0, eq).trim()) != null) {
            try {
                configure(text);
            } catch (Exception e) {
                throw new SocketError("Invalid setting " + text + ": " + e.getMessage());
            }
            return;
        }
        // Code 220 with text "ok" gives "220 ok"; code 220 with empty text gives "220".
        String line = command.getCode() < 0 ? text : command.getCode() + (text.isEmpty() ? "" : " " + text);
        // After a peer close the line is sent only if AutoReconnect allows reconnecting; otherwise
        // the send fails before writing.
        if (socket == null || (closedByPeer && flag("AutoReconnect"))) {
            connect();
        } else if (closedByPeer) {
            throw new SocketError("The connection was closed by the peer.");
        }
        try {
            // The CRLF is encoded with the line, so in EBCDIC mode the line end is in EBCDIC too.
            byte[] bytes = (line + "\r\n").getBytes(charset());
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
            // The total grows only after the flush succeeds.
            sent += bytes.length;
        } catch (IOException e) {
            throw new SocketError("Could not send: " + e.getMessage());
        }
        trace("> " + line);
        sentEvent(sent, line);
    }

    /**
     * Reads until the data ends with the terminator (a line end when empty) or the peer closes;
     * answers the text without the terminator.
     */
    public String receive(String terminator) {
        if (socket == null) {
            throw new SocketError("Not connected.");
        }
        byte[] end = (terminator == null || terminator.isEmpty() ? "\n" : terminator).getBytes(charset());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean complete = false;
        try {
            while (!complete) {
                int b = in.read();
                // End of stream ends the loop with complete still false, so the partial data is
                // reported and returned.
                if (b < 0) {
                    closedByPeer = true;
                    break;
                }
                data.write(b);
                byte[] so = data.toByteArray();
                // Complete once the last bytes equal the terminator: with "END", reading "xEND"
                // completes.
                complete = so.length >= end.length
                        && java.util.Arrays.equals(so, so.length - end.length, so.length, end, 0, end.length);
            }
        } catch (IOException e) {
            throw new SocketError("Could not receive: " + e.getMessage());
        }
        byte[] bytes = data.toByteArray();
        receivedEvent(bytes, complete);
        if (closedByPeer) {
            closedEvent();
        }
        // The terminator is removed only when it was read; data cut short by a peer close comes
        // back whole.
        String text = new String(bytes, 0, bytes.length - (complete ? end.length : 0), charset());
        if (terminator == null || terminator.isEmpty()) {
            // Also drops a trailing CR, so "250 OK\r\n" gives "250 OK".
            text = text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        }
        trace("< " + text);
        return text;
    }

    protected void connect() {
        String address = text("Host") + ":" + number("Port");
        IOException last = null;
        // RetryCount 2 allows three attempts.
        for (int attempt = 0; attempt <= number("RetryCount"); attempt++) {
            try {
                Socket s = flag("UseSsl") ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                if (s instanceof SSLSocket) {
                    SSLParameters parameters = ((SSLSocket) s).getSSLParameters();
                    // Makes the TLS handshake check the server certificate against the host name.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) s).setSSLParameters(parameters);
                }
                bind(s);
                // The connect timeout in milliseconds; 0 waits without limit.
                s.connect(new InetSocketAddress(text("Host"), number("Port")), number("Timeout") * 1000);
                s.setSoTimeout(number("Timeout") * 1000);
                s.setKeepAlive(number("KeepAlive") > 0);
                // The fields change only on success, so a failed attempt leaves the earlier socket
                // and closed state as they were.
                socket = s;
                in = s.getInputStream();
                closedByPeer = false;
                connectedEvent(address);
                return;
            } catch (IOException e) {
                last = e;
            }
        }
        // Only the last attempt's error is reported.
        throw new SocketError("Could not connect to " + address + ": " + last.getMessage());
    }

    /**
     * Binds the socket's local end before it connects; a plain connection leaves that to the system.
     */
    protected void bind(Socket s) throws IOException {
    }

    protected void trace(String line) {
        // Trace lines go to onMessage, the same channel as any other message.
        if (number("TraceLevel") > 0) {
            callback.onMessage(line);
        }
    }

    protected void connectedEvent(String address) {
        callback.onStatus("Connected", 0, address);
    }

    protected void sentEvent(int total, String line) {
        callback.onProgress(total, line);
    }

    protected void receivedEvent(byte[] data, boolean complete) {
        callback.onData(data, complete);
    }

    protected void closedEvent() {
        callback.onFinished();
    }
}

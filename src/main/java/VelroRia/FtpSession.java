/*
 * Settings live in the base engine's store; the setters and evaluate write them, and commands read
 * them back by name. execute opens the connection lazily and applies the transfer type and passive
 * mode before every command. It then dispatches on the first word to list, transfer or a raw
 * command, and checks the reply code. The ftp field is the shared session: open replaces it with a
 * new client and close logs out of it. Replies, status, listing entries, counts and progress leave
 * through protected hooks that forward to the command events object.
 */
package VelroRia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;

/**
 * An FTP client session over Apache Commons Net. It connects to Host (Port, else 21), through
 * the HTTP proxy ProxyHost[:port] when set, and logs in as User (else anonymous) when Connected
 * is set or on the first command, trying RetryCount more times. LIST lists RemotePath (the
 * names that match FileMask), STOR uploads LocalFile to RemotePath and RETR downloads RemotePath
 * to LocalFile, from StartOffset on, in Mode (0 binary, 1 ASCII), passive when Passive is on;
 * any other line goes to the server as it stands. A request with a code expects that reply.
 */
class FtpSession extends EngineBase {

    private final CommandEvents events;
    protected FTPClient ftp;

    public FtpSession(CommandEvents events, Object owner) {
        this.events = events;
    }

    /**
     * When starting() is false the flag takes effect at once by connecting or disconnecting;
     * otherwise only the value is stored, and the next execute connects anyway if no session is
     * open.
     */
    public void setConnected(boolean connected) {
        put("Connected", connected);
        if (!starting()) {
            if (connected) {
                open();
            } else {
                close();
            }
        }
    }

    public void setLocalFile(String file) {
        put("LocalFile", file);
    }

    public void setMode(int mode) {
        put("Mode", mode);
    }

    public void setRemotePath(String path) {
        put("RemotePath", path);
    }

    public void setPassive(boolean passive) {
        put("Passive", passive);
    }

    public void setStartOffset(long offset) {
        put("StartOffset", offset);
    }

    public void setTimeout(int seconds) {
        put("Timeout", seconds);
    }

    /**
     * Engine errors pass through unchanged; any other failure is wrapped with the script text.
     */
    public String evaluate(String script) {
        try {
            return configure(script);
        } catch (EngineException e) {
            throw e;
        } catch (Exception e) {
            throw new EngineException("Invalid setting " + script + ": " + e.getMessage());
        }
    }

    public void execute(Command command) {
        if (ftp == null || !ftp.isConnected()) {
            open();
        }
        String text = command.getText().trim();
        // Only the first space-separated word is matched, case-insensitively; a raw command sends
        // the full trimmed text.
        String verb = text.split(" ")[0].toUpperCase();
        try {
            // Type and passive mode are set again on every command, so a change to Mode or Passive
            // applies to the next command without reconnecting.
            ftp.setFileType(number("Mode") == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
            if (flag("Passive")) {
                ftp.enterLocalPassiveMode();
            } else {
                ftp.enterLocalActiveMode();
            }
            boolean done = true;
            if (verb.equals("LIST")) {
                list();
            } else if (verb.equals("STOR") || verb.equals("RETR")) {
                done = transfer(verb.equals("STOR"));
            } else {
                ftp.sendCommand(text);
            }
            int reply = ftp.getReplyCode();
            // A failed transfer is an error, but a reply code that differs from the expected one
            // is only a warning; a code of 0 or less expects nothing.
            if (!done) {
                throw new EngineException("The transfer failed: " + ftp.getReplyString().trim());
            }
            if (command.getCode() > 0 && reply != command.getCode()) {
                warning(reply, "Unexpected reply to " + text + ".", ftp.getReplyString().trim());
            }
        } catch (IOException e) {
            throw new EngineException("FTP " + verb + " failed: " + e.getMessage());
        }
    }

    private void open() {
        String proxy = text("ProxyHost");
        int colon = proxy.indexOf(':');
        // ProxyHost is either host or host:port; without a port the proxy is taken at 8080, and
        // the proxy credentials go to the HTTP proxy client.
        ftp = proxy.isEmpty() ? new FTPClient() : new FTPHTTPClient(colon < 0 ? proxy : proxy.substring(0, colon),
                colon < 0 ? 8080 : Integer.parseInt(proxy.substring(colon + 1)), text("ProxyUser"), text("ProxyPassword"));
        // Timeout is in seconds and the client takes milliseconds, so 30 becomes 30000.
        ftp.setConnectTimeout(number("Timeout") * 1000);
        ftp.setDefaultTimeout(number("Timeout") * 1000);
        ftp.addProtocolCommandListener(new ProtocolCommandListener() {
            public void protocolCommandSent(ProtocolCommandEvent event) {
            }

            // Every server reply, including those of login and transfers, is forwarded through
            // reply.
            public void protocolReplyReceived(ProtocolCommandEvent event) {
                reply(event.getReplyCode(), event.getMessage().trim());
            }
        });
        IOException last = null;
        // RetryCount counts extra tries: a value of 2 allows up to three connects and stops at the
        // first that succeeds. last keeps the most recent failure for the message.
        for (int attempt = 0; attempt <= number("RetryCount") && !ftp.isConnected(); attempt++) {
            try {
                ftp.connect(text("Host"), number("Port") > 0 ? number("Port") : 21);
            } catch (IOException e) {
                last = e;
            }
        }
        if (!ftp.isConnected()) {
            throw new EngineException("Could not connect to " + text("Host") + ": " + last.getMessage());
        }
        try {
            String user = text("User");
            // An empty User logs in as anonymous, with Password as given.
            if (!ftp.login(user.isEmpty() ? "anonymous" : user, text("Password"))) {
                throw new EngineException("Login failed: " + ftp.getReplyString().trim());
            }
        } catch (IOException e) {
            throw new EngineException("Login failed: " + e.getMessage());
        }
        // Records the connection in the settings so they match the live session.
        put("Connected", true);
        status(true);
    }

    private void close() {
        // Closing when no session is open does nothing and sends no status event.
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException e) {
                throw new EngineException("Disconnect failed: " + e.getMessage());
            }
            status(false);
        }
    }

    private void list() throws IOException {
        String mask = text("FileMask");
        // The mask is a glob tested against the bare file name, so "*.csv" matches "data.csv". An
        // empty mask keeps every entry, and the reported count covers only the kept entries.
        PathMatcher matcher = mask.isEmpty() ? null : FileSystems.getDefault().getPathMatcher("glob:" + mask);
        int count = 0;
        for (FTPFile file : ftp.listFiles(text("RemotePath"))) {
            if (matcher == null || matcher.matches(Paths.get(file.getName()))) {
                entry(file);
                count++;
            }
        }
        count(text("RemotePath"), count);
    }

    private boolean transfer(boolean upload) throws IOException {
        File local = new File(text("LocalFile"));
        // An empty StartOffset means the transfer starts from the beginning.
        long offset = Long.parseLong(text("StartOffset").isEmpty() ? "0" : text("StartOffset"));
        // The total used for progress is the local file's length for an upload and the remote size
        // for a download, which is -1 when unknown.
        long size = upload ? local.length() : sizeOf(text("RemotePath"));
        // The restart offset makes the server begin at that byte, and the listener's byte totals
        // count from zero at that point.
        ftp.setRestartOffset(offset);
        ftp.setCopyStreamListener(new CopyStreamAdapter() {
            @Override
            public void bytesTransferred(long total, int bytes, long streamSize) {
                // Adding the offset reports the position within the whole file: offset 100 with
                // 400 bytes sent and size 1000 gives 500, or 50 percent. Direction 0 is upload and
                // 1 is download.
                progress(upload ? 0 : 1, offset + total, size);
            }
        });
        if (upload) {
            try (InputStream in = new FileInputStream(local)) {
                // Skipping the same bytes locally keeps the read stream aligned with where the
                // server resumes.
                in.skipNBytes(offset);
                return ftp.storeFile(text("RemotePath"), in);
            }
        }
        // A resumed download appends to the local file; a download from offset 0 overwrites it.
        try (OutputStream out = new FileOutputStream(local, offset > 0)) {
            return ftp.retrieveFile(text("RemotePath"), out);
        }
    }

    private long sizeOf(String path) throws IOException {
        FTPFile[] files = ftp.listFiles(path);
        // The size is known only when the path lists as exactly one entry; any other listing gives
        // -1.
        return files.length == 1 ? files[0].getSize() : -1;
    }

    protected void reply(int code, String message) {
        events.onMessage(code, message);
    }

    protected void status(boolean connected) {
        events.onStatus(connected ? 1 : 0);
    }

    protected void entry(FTPFile file) {
        events.onPair(file.getName(), file.getRawListing());
    }

    protected void count(String path, int count) {
        events.onCount(count);
    }

    protected void progress(int direction, long done, long total) {
        // The percentage is done*100/total in long arithmetic before the int cast; a zero or
        // unknown total gives -1.
        events.onProgress(direction, done, total, total > 0 ? (int) (done * 100 / total) : -1);
    }

    protected void warning(int code, String message, String detail) {
        events.onWarning(code, message, detail);
    }
}

package VelroRia;

import org.apache.commons.net.ftp.FTPFile;

/**
 * An {@link FtpSession} with its login, proxy, retry and file mask set through setters, which
 * reports its events as {@link TransferEvents}.
 */
class TransferSession extends FtpSession {

    private final TransferEvents events;

    public TransferSession(TransferEvents events, Object owner) {
        // The first argument of FtpSession is always null here.
        super(null, owner);
        this.events = events;
    }

    public void setUser(String user) {
        put("User", user);
    }

    public void setPassword(String password) {
        put("Password", password);
    }

    public void setHost(String host) {
        put("Host", host);
    }

    public void setProxyHost(String host) {
        put("ProxyHost", host);
    }

    public void setProxyUser(String user) {
        put("ProxyUser", user);
    }

    public void setProxyPassword(String password) {
        put("ProxyPassword", password);
    }

    public void setRetryCount(int count) {
        put("RetryCount", count);
    }

    public void setFileMask(String mask) {
        put("FileMask", mask);
    }

    @Override
    protected void reply(int code, String message) {
        events.onMessage(code, message);
    }

    @Override
    protected void status(boolean connected) {
        events.onText(connected ? "Connected" : "Disconnected");
    }

    @Override
    protected void entry(FTPFile file) {
        // A missing timestamp becomes "" and states is always empty. The size is narrowed to int,
        // so values past Integer.MAX_VALUE wrap.
        events.onRecordBegin(file.getName(), text("RemotePath"), file.getUser(), file.getGroup(),
                new boolean[] { file.isDirectory(), file.isSymbolicLink() },
                new String[] { file.getTimestamp() == null ? "" : file.getTimestamp().toInstant().toString() },
                new boolean[0], new int[] { (int) file.getSize() }, new String[] { file.getLink() });
    }

    @Override
    protected void count(String path, int count) {
        events.onCount(path, count);
    }

    @Override
    protected void progress(int direction, long done, long total) {
        // total is not passed on; done is narrowed to int, and data is always empty.
        events.onData(direction, new byte[0], (int) done, text("RemotePath"));
    }

    @Override
    protected void warning(int code, String message, String detail) {
        events.onWarning(code, message, detail);
    }
}

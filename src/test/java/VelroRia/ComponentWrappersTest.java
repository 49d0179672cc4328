/*
 * Runs the socket client and the three forwarders against real peers on the loopback interface: a
 * thread that echoes lines, and a FakeFtpServer holding two files. Listeners are dynamic proxies
 * that log every call into events, and the tests check those entries by prefix, waiting for them
 * where replies arrive on other threads. Most tests also check that connecting to a closed port
 * fails with the component's runtime exception.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class ComponentWrappersTest {

    /**
     * A thread-safe list, since await reads it in a loop while entries for replies can be added
     * from other threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** A listener that records each event as name[arguments]. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Each entry is the method name followed by Arrays.deepToString of the arguments, as
            // in onText[0, echo:PING]; a method without arguments gets "null" after its name.
            events.add(method.getName() + Arrays.deepToString(args));
            return null;
        }));
    }

    private boolean seen(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    /** Answers each line it reads with "echo:" and the line, then closes. */
    private void await(String prefix) throws InterruptedException {
        // Polls every 20 ms for up to 250 rounds, about five seconds, and returns silently on
        // timeout, leaving the following assertions to fail.
        for (int i = 0; i < 250 && !seen(prefix); i++) {
            Thread.sleep(20);
        }
    }

    private static ServerSocket echoPeer(int lines) throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 1 and bound only to loopback;
        // the peer serves one connection, sends one "echo:" reply ending in CRLF per line read, up
        // to the given count, then closes it.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                for (int i = 0; i < lines; i++) {
                    // If the client closes first, readLine returns null and the reply becomes
                    // "echo:null".
                    out.print("echo:" + in.readLine() + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
                // the test sees what arrived
            }
        });
        // As a daemon the thread cannot keep the JVM alive while still blocked in accept.
        peer.setDaemon(true);
        peer.start();
        return server;
    }

    private static int closedPort() throws Exception {
        // The port is released when the socket closes, so a later connect to it is normally
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    void socketClientTalksToALoopbackPeer() throws Exception {
        try (ServerSocket server = echoPeer(2)) {
            SocketClient client = new SocketClient(recorder(SocketEventListener.class));
            client.sendCommand("Host=127.0.0.1");
            client.sendCommand("Port=" + server.getLocalPort());
            client.sendCommand("HELLO");
            assertEquals("echo:HELLO", client.receiveReply(""));
            client.sendMessage(3, "A", "", "msg");
            // The empty third argument adds nothing to the line, which the peer received as "3 A
            // msg".
            assertEquals("echo:3 A msg", client.receiveReply("\r\n"));
            // After the peer's two replies the client holds no socket.
            assertNull(client.getSocket());
            assertTrue(seen("onStatus[Connected, 0, 127.0.0.1:"));
            assertTrue(seen("onProgress[7, HELLO]"));
            assertTrue(seen("onData["));
        }
        SocketClient refused = new SocketClient();
        refused.sendCommand("Host=127.0.0.1");
        refused.sendCommand("Port=" + closedPort());
        refused.sendCommand("RetryCount=0");
        assertThrows(SocketRuntimeException.class, () -> refused.sendCommand("HELLO"));
        // A non-numeric port is also refused.
        assertThrows(SocketRuntimeException.class, () -> refused.sendCommand("Port=x"));

        try (ServerSocket plain = echoPeer(1)) {
            SocketClient tls = new SocketClient();
            tls.sendCommand("UseSsl=true");
            tls.sendCommand("Host=127.0.0.1");
            tls.sendCommand("Port=" + plain.getLocalPort());
            tls.setTimeout(5);
            // A TLS handshake against the plain echo peer fails, yet the client keeps its socket.
            assertThrows(SocketRuntimeException.class, () -> tls.sendCommand("HELLO"));
            assertNotNull(tls.getSocket());
        }
    }

    private static FakeFtpServer ftpServer() {
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 makes the server choose a free control port, read back later with
        // getServerControlPort.
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount("user", "pass", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/"));
        files.add(new FileEntry("/data.txt", "hello ftp"));
        files.add(new FileEntry("/notes.md", "# notes"));
        server.setFileSystem(files);
        server.start();
        return server;
    }

    @Test
    void listenerForwarderTransfersFiles(@TempDir Path dir) throws Exception {
        FakeFtpServer server = ftpServer();
        try {
            ListenerForwarder ftp = new ListenerForwarder(recorder(CommandListener.class));
            for (String s : new String[] { "Host=127.0.0.1", "Port=" + server.getServerControlPort(), "User=user",
                    "Password=pass", "Passive=true", "RemotePath=/data.txt", "LocalFile=" + dir.resolve("got.txt") }) {
                ftp.runScript(s);
            }
            ftp.sendCommand("RETR");
            assertEquals("hello ftp", Files.readString(dir.resolve("got.txt")));
            assertTrue(seen("onStatus[1]"));
            // 230 is the FTP reply for a completed login.
            assertTrue(seen("onMessage[230,"));
            // 9 is the length of "hello ftp", the whole file.
            assertTrue(seen("onProgress[1, 9, 9, 100]"));

            Files.writeString(dir.resolve("up.txt"), "uploaded");
            ftp.runScript("LocalFile=" + dir.resolve("up.txt"));
            ftp.runScript("RemotePath=/up.txt");
            ftp.sendCommand("STOR");
            assertEquals("uploaded", new String(((FileEntry) server.getFileSystem().getEntry("/up.txt")).createInputStream().readAllBytes()));

            ftp.runScript("RemotePath=/");
            ftp.sendCommand("LIST");
            assertTrue(seen("onPair[data.txt,"));
            // The root now holds three entries: data.txt, notes.md and the up.txt just stored.
            assertTrue(seen("onCount[3]"));
            ftp.sendRequest(200, "NOOP", "", "");
            assertFalse(seen("onWarning"));
            ftp.sendRequest(250, "NOOP", "", "");
            // The first argument of sendRequest is the expected reply code: NOOP answers 200, so
            // expecting 250 raises a warning carrying the actual 200.
            assertTrue(seen("onWarning[200,"));
            // A name without "=" reads the property back.
            assertEquals("/", ftp.runScript("RemotePath"));
            ftp.runScript("RemotePath=/missing.txt");
            assertThrows(EngineRuntimeException.class, () -> ftp.sendCommand("RETR"));
            ftp.runScript("Connected=false");
            assertTrue(seen("onStatus[0]"));
        } finally {
            server.stop();
        }
        ListenerForwarder refused = new ListenerForwarder();
        refused.runScript("Host=127.0.0.1");
        refused.runScript("Port=" + closedPort());
        assertThrows(EngineRuntimeException.class, () -> refused.sendCommand("NOOP"));
    }

    @Test
    void configurableForwarderListsWithItsMask() throws Exception {
        FakeFtpServer server = ftpServer();
        try {
            ConfigurableForwarder ftp = new ConfigurableForwarder(recorder(TransferListener.class));
            for (String s : new String[] { "Host=127.0.0.1", "Port=" + server.getServerControlPort(), "User=user",
                    "Password=pass", "Passive=true", "RemotePath=/", "FileMask=*.txt", "Connected=true" }) {
                ftp.runScript(s);
            }
            assertTrue(seen("onText[Connected]"));
            ftp.sendCommand("LIST");
            // The mask *.txt lets data.txt through and drops notes.md, giving a count of 1 for
            // "/".
            assertTrue(seen("onRecordBegin[data.txt, /, "));
            assertFalse(seen("onRecordBegin[notes.md"));
            assertTrue(seen("onCount[/, 1]"));
            ftp.runScript("Password=wrong");
            ftp.runScript("Connected=false");
            // Reconnecting after the password was changed to a wrong one fails.
            assertThrows(EngineRuntimeException.class, () -> ftp.runScript("Connected=true"));
        } finally {
            server.stop();
        }
    }

    @Test
    void callbackForwarderWritesToALoopbackPeer() throws Exception {
        try (ServerSocket server = echoPeer(2)) {
            CallbackForwarder forwarder = new CallbackForwarder(recorder(CallbackListener.class));
            forwarder.query("RemoteHost=127.0.0.1");
            forwarder.query("RemotePort=" + server.getLocalPort());
            assertEquals(String.valueOf(server.getLocalPort()), forwarder.query("RemotePort"));
            forwarder.writeCommand("PING");
            // Replies arrive on another thread, so the test waits for the listener entry before
            // asserting on it.
            await("onText");
            forwarder.writeEntry(7, "name", "data", "label");
            await("onLimit");
            assertTrue(seen("onName[127.0.0.1:"));
            assertTrue(seen("onText[0, echo:PING]"));
            assertTrue(seen("onCode[7]"));
            // The entry written as 7, name, data, label reaches the peer as the one line "7 name
            // data label", and its reply is reported with code 7.
            assertTrue(seen("onText[7, echo:7 name data label]"));
            assertTrue(seen("onLimit[2]"));
        }
        CallbackForwarder refused = new CallbackForwarder();
        refused.query("RemoteHost=127.0.0.1");
        refused.query("RemotePort=" + closedPort());
        assertThrows(ComponentRuntimeException.class, () -> refused.writeCommand("PING"));
        // A non-numeric LocalPort is refused.
        assertThrows(ComponentRuntimeException.class, () -> refused.query("LocalPort=abc"));
    }
}

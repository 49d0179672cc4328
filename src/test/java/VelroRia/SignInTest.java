package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInTest {

    AnalyticsStandIn api;
    Connection2 connection;

    @BeforeEach
    void start() throws Exception {
        api = new AnalyticsStandIn("stubs/analytics-data.json");
        connection = new Connection2();
        connection.set("LoginURL", api.getUrl());
        connection.set("OAuthClientId", "test-client");
    }

    @AfterEach
    void stop() {
        api.close();
    }

    void signIn() {
        new OAuthAuthenticator().authenticate(new Request(connection));
    }

    @Test
    void refreshTokenSignInSavesTheTokenThatALaterQueryUses() throws Exception {
        connection.set("OAuthRefreshToken", "test-refresh");
        signIn();
        assertEquals("test-token", connection.get("OAuthAccessToken"));
        assertEquals(api.getUrl(), connection.get("InstanceUrl"));
        assertEquals(2, QueryDatasetTest.run(connection, "SELECT * FROM [Dataset_Sales] LIMIT 2").size());
    }

    @Test
    void jwtSignInSendsAnRs256AssertionSignedWithTheKey(@TempDir Path dir) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        connection.set("AuthScheme", "OAuthJWT");
        connection.set("OAuthJWTCert", dir.resolve("key.pem").toString());
        connection.set("OAuthJWTSubject", "user@example.com");
        signIn();
        assertEquals("test-token", connection.get("OAuthAccessToken"));
        assertEquals(api.getUrl(), connection.get("InstanceUrl"));
        String[] jwt = api.getLastAssertion().split("\\.");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keys.getPublic());
        signature.update((jwt[0] + "." + jwt[1]).getBytes());
        assertTrue(signature.verify(Base64.getUrlDecoder().decode(jwt[2])));
    }

    @Test
    void refusedSignInsGiveTheirErrors() {
        connection.set("OAuthRefreshToken", "stale");
        Exception e = assertThrows(ConnectorException.class, this::signIn);
        assertTrue(e.getMessage().contains("invalid_grant"), e.getMessage());
        assertEquals("28000", SqlExceptions.toSqlException(e).getSQLState());

        connection.set("OAuthRefreshToken", null);
        connection.set("AuthScheme", "OAuthPKCE");
        e = assertThrows(ConnectorException.class, this::signIn);
        assertTrue(e.getMessage().contains("code_challenge_method=S256"), e.getMessage());

        connection.set("Verifier", "code-1");
        e = assertThrows(ConnectorException.class, this::signIn);
        assertTrue(e.getMessage().startsWith("The correct combination of ClientId and ClientSecret is required"), e.getMessage());
        assertNull(connection.get("OAuthAccessToken"));
    }

    @Test
    void connectionSendsARequestAndReadsPersistentAuth() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/services/data") && "Bearer abc".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("Persistent-Auth", "true");
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            SalesforceConnection connection = new SalesforceConnection(url, server.getAddress().getPort());
            connection.setUrl(url + "/services");
            assertEquals(url + "/services", connection.getUrl());
            ApiRequest request = new ApiRequest("GET", "/data", null);
            request.setHeader("Authorization", "Bearer abc");
            connection.execute(request);
            connection.connect(0);
            assertTrue(connection.isLoggedIn());
            assertEquals("abc", connection.getSessionId());
            assertEquals(url, connection.getInstanceUrl());
            assertEquals(url + "/services/data", connection.getServerEndpoint());
            connection.setConnected();
            connection.disconnect();
            assertFalse(connection.isConnected());
        } finally {
            server.stop(0);
        }
    }
}

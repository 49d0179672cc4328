/*
 * Drives OAuth 2.0 token requests for a sign-in. fromRequest reads the app's id, secret and
 * callback, the setters add the URLs and flow options, and getAuthorizationUrl builds the page the
 * user visits. exchangeCode, refresh and exchangeJwt each post a form to a token URL through
 * requestToken. requestToken parses the JSON answer into one row and copies its members into the
 * parameters map. getAccessToken reads access_token from that map, so a token call must succeed
 * before it returns a value.
 */
package VelroRia;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The OAuth 2.0 client of a sign-in: the app (OAuthClientId, OAuthClientSecret, CallbackURL),
 * the authorization and token URLs, and the token answer, whose members become its parameters.
 */
public class OAuthClient {

    /**
     * One HTTP client is shared by every instance for all token posts.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Filled from token answers and never cleared, so members of an earlier answer stay unless a
     * later answer repeats them. Callers may also put a scope here through getParameters for the
     * authorization URL.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    private String clientId;
    private String clientSecret;
    private String callbackUrl;
    private String accessTokenUrl;
    private String authorizationUrl;
    private String refreshTokenUrl;
    private String verifier;
    private String audience;
    private String jwtAlgorithm;
    private String version;
    private String site;
    private String successMessage;
    private String failureMessage;
    private boolean pkceEnabled;
    /**
     * The raw body of the last token answer, kept even when that answer is refused.
     */
    private String tokenResponse;

    public static OAuthClient fromRequest(Request request) {
        OAuthClient client = new OAuthClient();
        client.clientId = request.getProperty("OAuthClientId");
        client.clientSecret = request.getProperty("OAuthClientSecret");
        client.callbackUrl = request.getProperty("CallbackURL");
        return client;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPkceEnabled(boolean pkceEnabled) {
        this.pkceEnabled = pkceEnabled;
    }

    public boolean isPkceEnabled() {
        return pkceEnabled;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setAccessTokenUrl(String accessTokenUrl) {
        this.accessTokenUrl = accessTokenUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    public void setRefreshTokenUrl(String refreshTokenUrl) {
        this.refreshTokenUrl = refreshTokenUrl;
    }

    /**
     * The messages of the page that answers the browser at the callback URL.
     */
    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    /**
     * The authorization code the user was given.
     */
    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public String getVerifier() {
        return verifier;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public String getAudience() {
        return audience;
    }

    public void setJwtAlgorithm(String jwtAlgorithm) {
        this.jwtAlgorithm = jwtAlgorithm;
    }

    /**
     * The algorithm of the JWT signature as Java names it (RSA-SHA256: SHA256withRSA).
     */
    public String getSignatureAlgorithm() {
        // Only an RSA-SHA name is rewritten: RSA-SHA512 gives SHA512withRSA, and any other value
        // is returned as set. The algorithm must be set first.
        return jwtAlgorithm.replaceAll("RSA-(SHA\\d+)", "$1withRSA");
    }

    public String getClientId() {
        return clientId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public String getTokenResponse() {
        return tokenResponse;
    }

    public String getAccessToken() {
        return (String) parameters.get("access_token");
    }

    /**
     * The URL the user visits to authorize the app, with the PKCE challenge when given.
     */
    public String getAuthorizationUrl(String codeChallenge) {
        // The authorization URL must be set, because a null base makes the builder fail. A null
        // client id or callback is encoded as an empty value.
        StringBuilder url = new StringBuilder(authorizationUrl).append("?response_type=code&client_id=").append(encode(clientId))
                .append("&redirect_uri=").append(encode(callbackUrl));
        if (parameters.get("scope") != null) {
            url.append("&scope=").append(encode((String) parameters.get("scope")));
        }
        if (codeChallenge != null) {
            // Only the S256 method is announced, so the challenge must be the SHA-256 form of the
            // verifier later passed to exchangeCode.
            url.append("&code_challenge=").append(encode(codeChallenge)).append("&code_challenge_method=S256");
        }
        return url.toString();
    }

    /**
     * Exchanges the authorization code (verifier) at the token URL.
     */
    public void exchangeCode(String codeVerifier) throws ConnectorException {
        Map<String, String> form = form("authorization_code");
        // The stored verifier field holds the authorization code, while the argument is the PKCE
        // code verifier. A null argument drops code_verifier from the body.
        form.put("code", verifier);
        form.put("redirect_uri", callbackUrl);
        form.put("code_verifier", codeVerifier);
        requestToken(accessTokenUrl, form);
    }

    public void refresh(String refreshToken) throws ConnectorException {
        Map<String, String> form = form("refresh_token");
        form.put("refresh_token", refreshToken);
        requestToken(refreshTokenUrl, form);
        // Keeps the refresh token just used when the answer carries no new one, so a later refresh
        // can still use it.
        parameters.putIfAbsent("refresh_token", refreshToken);
    }

    /**
     * Exchanges a signed JWT at the token URL (JWT bearer flow).
     */
    public void exchangeJwt(String assertion) throws ConnectorException {
        // This grant sends no client id or secret, only the grant type and the signed assertion.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
        form.put("assertion", assertion);
        requestToken(accessTokenUrl, form);
    }

    private Map<String, String> form(String grantType) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", grantType);
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        return form;
    }

    /**
     * Posts the form; the members of the JSON answer become the parameters. An error answer gives
     * its error and description.
     */
    private void requestToken(String url, Map<String, String> form) throws ConnectorException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getValue() != null) {
                // Null values are skipped and '&' goes only between fields. With a null secret,
                // the body is grant_type=refresh_token&client_id=abc&refresh_token=r1.
                body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(encode(field.getValue()));
            }
        }
        HttpResponse<String> answer;
        try {
            answer = HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // Any failure building or sending the request, including interruption, is rethrown as
            // an OAuth error naming the URL.
            throw ErrorFactory.wrap(e, ErrorCategory.OAUTH, 0, "The token request to {0} failed: {1}", url, ErrorFactory.getMessage(e));
        }
        tokenResponse = answer.body();
        // The path /json selects the whole document, giving one row whose names are the answer's
        // members, with nested names joined by '_'.
        Row token = new JsonResponseParser().parse(tokenResponse, "/json").get(0);
        // A 4xx or 5xx status, or a success answer lacking access_token, is refused with the
        // server's error and error_description, either of which may be null.
        if (answer.statusCode() >= 400 || token.get("access_token") == null) {
            throw new WrappedException(new ErrorDetails.ErrorDetailsBuilder().category(ErrorCategory.OAUTH).code(answer.statusCode())
                    .message(ErrorFactory.format("OAuth sign-in refused: {0}: {1}", token.get("error"), token.get("error_description")))
                    .error(new ErrorInfo(token.get("error"), token.get("error_description"))).build());
        }
        for (String name : token.getNames()) {
            parameters.put(name, token.get(name));
        }
    }

    private static String encode(String value) {
        // Uses URL form encoding in UTF-8: a space becomes '+' and '&' becomes %26.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}

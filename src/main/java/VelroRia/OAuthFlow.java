package VelroRia;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The sign-in flows of an {@link OAuthClient} on a request's settings.
 */
public class OAuthFlow {

    /**
     * The code flow: with the refresh token (when refreshing is allowed) or the authorization code
     * (Verifier) it gets a token at the token URL; without either it gives the authorization URL
     * to visit, whose code is then set as Verifier. The mode (0 web, 1 app) only names the caller.
     */
    public static void authenticate(OAuthClient oauth, Request request, boolean refresh, int mode) throws ConnectorException {
        String refreshToken = request.getProperty("OAuthRefreshToken");
        // Refreshing is chosen only when the caller allows it and a refresh token is stored.
        // Otherwise a set Verifier is exchanged, and with neither set the caller is sent to
        // authorize.
        if (refresh && !StringUtil.isEmpty(refreshToken)) {
            oauth.refresh(refreshToken);
        } else if (!StringUtil.isEmpty(oauth.getVerifier())) {
            // With PKCE, the verifier saved when the authorization URL was made must go with the
            // code. Without PKCE, null is passed.
            oauth.exchangeCode(oauth.isPkceEnabled() ? request.getProperty("PKCEVerifier") : null);
        } else {
            String challenge = null;
            if (oauth.isPkceEnabled()) {
                // The verifier is saved before the error below is thrown, so the exchange after
                // Verifier is set can read the same one back.
                String codeVerifier = base64Url(RandomBytes.generate(32));
                request.setProperty("PKCEVerifier", codeVerifier);
                request.save();
                // The challenge is the SHA-256 of the verifier's text, encoded the same way as the
                // verifier.
                challenge = base64Url(digest(codeVerifier));
            }
            // This always ends the call with an error. The caller must visit the URL, set Verifier
            // and call again.
            throw ErrorFactory.create(ErrorCategory.OAUTH, 0, "Authorization is needed: visit {0} and set Verifier to the code it gives.",
                    oauth.getAuthorizationUrl(challenge));
        }
    }

    /**
     * The JWT bearer flow: a JWT for the app (OAuthJWTIssuer, else OAuthClientId) and the user
     * (OAuthJWTSubject), signed with the PKCS #8 PEM key of OAuthJWTCert, exchanged at the token URL.
     * It is issued at OAuthJWTIssuedAt (else now) and lives OAuthJWTExpiration seconds (else 3600).
     */
    public static void authenticateJwt(OAuthClient oauth, Request request, boolean refresh) throws ConnectorException {
        // Seconds since the epoch. Both settings pass through int, so issue time and lifetime stay
        // in int range. For example, issuedAt 1000 with no expiration gives exp 4600.
        long issuedAt = StringUtil.toInt(request.getProperty("OAuthJWTIssuedAt"), (int) (System.currentTimeMillis() / 1000));
        long expiration = issuedAt + StringUtil.toInt(request.getProperty("OAuthJWTExpiration"), 3600);
        JsonBuilder claims = new JsonBuilder();
        claims.setValue("/json/iss", StringUtil.coalesce(request.getProperty("OAuthJWTIssuer"), oauth.getClientId()), JsonLevel.STRING);
        claims.setValue("/json/sub", request.getProperty("OAuthJWTSubject"), JsonLevel.STRING);
        claims.setValue("/json/aud", oauth.getAudience(), JsonLevel.STRING);
        claims.setValue("/json/iat", String.valueOf(issuedAt), JsonLevel.NUMBER);
        claims.setValue("/json/exp", String.valueOf(expiration), JsonLevel.NUMBER);
        // header.claims, each part encoded from its own text. This exact string is what gets
        // signed and sent.
        String content = base64Url(StringUtil.toBytes(new JwtHeader().toString())) + "." + base64Url(StringUtil.toBytes(claims.toString()));
        try {
            String pem = FileStore.readFile(request, request.getProperty("OAuthJWTCert"), 1);
            // The armor lines are cut out and MIME decoding skips the line breaks, leaving the
            // PKCS #8 key bytes.
            byte[] key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            Signature signature = Signature.getInstance(oauth.getSignatureAlgorithm());
            // Only RSA keys load. The signing algorithm name comes from the client.
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
            signature.update(StringUtil.toBytes(content));
            oauth.exchangeJwt(content + "." + base64Url(signature.sign()));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw ErrorFactory.wrap(e, ErrorCategory.OAUTH, 0, "The JWT could not be signed with the key of OAuthJWTCert: {0}",
                    ErrorFactory.getMessage(e));
        }
    }

    private static String base64Url(byte[] bytes) {
        TextBuffer text = new TextBuffer();
        Base64Util.encode(bytes, 0, bytes.length, text);
        return text.getText();
    }

    private static byte[] digest(String text) {
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            return MessageDigest.getInstance("SHA-256").digest(StringUtil.toBytes(text));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw ErrorFactory.wrap(e);
        }
    }
}

/*
 * Copies named connection properties into a request's settings, as two fixed groups.
 */
package VelroRia;

/**
 * Copies the connection's sign-in and transport properties into a request's settings.
 */
public class SettingsCopier {

    private static final String[] AUTH = { "OAuthAccessToken", "OAuthRefreshToken", "OAuthClientId", "OAuthClientSecret",
            "InitiateOAuth", "OAuthJWTCert", "OAuthJWTCertType", "OAuthJWTCertPassword", "OAuthJWTIssuer", "OAuthJWTSubject" };
    private static final String[] TRANSPORT = { "Timeout", "ProxyServer", "ProxyPort", "ProxyUser", "ProxyPassword" };

    public static void applyAuthSettings(ConnectionProperties properties, Response config) {
        copy(properties, config, AUTH);
    }

    public static void applyTransportSettings(ConnectionProperties properties, Response config) {
        copy(properties, config, TRANSPORT);
    }

    /**
     * Only non-empty values are copied, so an empty property leaves any value the settings already
     * hold.
     */
    private static void copy(ConnectionProperties properties, Response config, String[] names) {
        for (String name : names) {
            if (!StringUtil.isNullOrEmpty(properties.get(name))) {
                // Response.set drops every earlier value of the name, matched without regard to
                // case, so the setting ends with exactly this one value.
                config.set(name, properties.get(name));
            }
        }
    }
}

/*
 * Copies connection properties into the config in a fixed order: defaults first, then the auth and
 * transport settings, then single keys, the base URL, the OAuth endpoints and optional extras.
 * Later sets of the same key overwrite earlier ones, so moving a step changes which value wins.
 */
package VelroRia;

/**
 * Static helper that maps the connection properties onto the config keys the
 * REST wrapper expects.
 */
public class ConnectionConfigurer {

    /**
     * Applies the connection properties in {@code properties} onto {@code config}.
     */
    protected static void applyConnectionProperties(ConnectionProperties properties, Response config)
            throws ConnectorException {
        // Defaults go in first so that every explicit set below overrides them.
        ConfigParser.applyDefaults(config, properties);

        // This flag is read from the config, not from the properties, so it can only come from the
        // defaults just applied or from what the caller already put there.
        if (Strings.toBoolean(config.get("IsCDataApp"), false)) {
            config.set("UseCDataCallback", "true");
        }

        // AuthScheme is normalized before the auth settings read it and before it is copied into
        // the config further down.
        ConfigParser.normalizeProperty(properties, "AuthScheme");

        SettingsCopier.applyAuthSettings(properties, config);
        SettingsCopier.applyTransportSettings(properties, config);

        if (!Strings.isNullOrEmpty(properties.get("HttpTestFile"))) {
            // fixed JWT timestamps when an HTTP test file is set
            config.set("OAuthJWTExpiration", "0");
            config.set("OAuthJWTIssuedAt", "0");
        }

        config.set("PageSize", properties.get("PageSize"));
        config.set("ValidationMode", properties.get("ValidationMode"));
        config.set("UseSimpleNames", properties.get("UseSimpleNames"));
        config.set("UseDisplayNames", properties.get("UseDisplayNames"));
        config.set("ApiVersion", properties.get("ApiVersion"));
        config.set("AuthScheme", properties.get("AuthScheme"));

        // A non-empty InstanceUrl becomes the base URL through normalizeUrl. Without one, and with
        // InitiateOAuth equal to "off" (ignoring case) and an access token set, this branch throws
        // error 327683. With no access token, baseurl is left unset.
        if (!Strings.isNullOrEmpty(properties.get("InstanceUrl"))) {
            config.set("baseurl",
                    Strings.normalizeUrl(properties.get("InstanceUrl"), true));
        } else if (Strings.equalsIgnoreCase(properties.get("initiateoauth"), "off")) {
            if (!Strings.isNullOrEmpty(properties.get("oauthaccesstoken"))) {
                if (!Strings.isNullOrEmpty(properties.get("InstanceUrl"))) {
                    config.set("baseurl", properties.get("InstanceUrl"));
                } else {
                    throw ErrorFactory.create(327683,
                            "InstanceUrl connection property is required when InitiateOAuth is set to OFF.",
                            new Object[0]);
                }
            }
        }

        String subdomain = properties.get("Subdomain");
        String loginUrl = properties.get("LoginURL");
        String urlPrefix = loginUrl;

        // Subdomain takes precedence over LoginURL. For example, Subdomain "x" builds the prefix
        // from "x" even when LoginURL is set. With neither of them, the fixed login host is used.
        if (!Strings.isNullOrEmpty(subdomain)) {
            urlPrefix = Strings.format("https://{0}.cloudforce.com", subdomain);
        } else if (Strings.isNullOrEmpty(loginUrl)) {
            urlPrefix = "https://login.salesforce.com";
        }

        // Both OAuth endpoints share the one prefix, so they always point at the same host.
        String tokenUrl = urlPrefix + "/services/oauth2/token";
        String authUrl = urlPrefix + "/services/oauth2/authorize";

        // UseSandbox replaces both computed endpoints with fixed ones and ignores Subdomain and
        // LoginURL.
        if (Strings.toBoolean(properties.get("UseSandbox"), false)) {
            config.set("authorize_url",
                    "https://test.salesforce.com/services/oauth2/authorize");
            config.set("access_token_url",
                    "https://test.salesforce.com/services/oauth2/token");
        } else {
            config.set("authorize_url", authUrl);
            config.set("access_token_url", tokenUrl);
        }

        config.set("version", "2.0");
        config.set("RowScanDepth", properties.get("RowScanDepth"));
        config.set("TypeDetectionScheme", properties.get("TypeDetectionScheme"));
        // Only AsyncBulkOperation gets a fallback ("false") when empty. The keys above are copied
        // exactly as they are, even when empty or null.
        config.set("AsyncBulkOperation", Strings.defaultIfEmpty(properties.get("AsyncBulkOperation"), "false"));

        // The remaining keys are set only when non-empty, so an absent property leaves any
        // existing config value alone. IsOfflineTest is stored under its own internal key.
        if (!Strings.isNullOrEmpty(properties.get("MetadataFilesLocation"))) {
            config.set("MetadataFilesLocation", properties.get("MetadataFilesLocation"));
        }

        if (!Strings.isNullOrEmpty(properties.get("IsOfflineTest"))) {
            config.set("__isOfflineTest", properties.get("IsOfflineTest"));
        }

        if (!Strings.isNullOrEmpty(properties.get("PrimaryKeyIdentifier"))) {
            config.set("PrimaryKeyIdentifier", properties.get("PrimaryKeyIdentifier"));
        }
    }
}

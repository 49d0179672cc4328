package VelroRia;

/**
 * The paths of the Analytics REST API.
 */
public class ApiPaths {

    private static final String DEFAULT_VERSION = "58.0";

    /**
     * The path of the Analytics services for an API version: /services/data/vNN.N/wave/.
     */
    private static String wave(String version) {
        // A null or empty version falls back to 58.0.
        String v = StringUtil.isNullOrEmpty(version) ? DEFAULT_VERSION : version;
        // A version without a dot gets ".0". E.g. "58" gives /services/data/v58.0/wave/.
        return "/services/data/v" + (v.contains(".") ? v : v + ".0") + "/wave/";
    }

    public static String forConnection(Connection2 connection) {
        return wave(connection.get("ApiVersion"));
    }

    public static String servicePath(Connection2 connection) {
        return forConnection(connection);
    }

    public static String forProperties(Response properties) {
        return wave(properties.get("ApiVersion"));
    }

    /**
     * The path of the sObjects of the API version of the settings: /services/data/vNN.N/sobjects/.
     */
    public static String apiPath(Response properties) {
        // Only the wave segment changes. E.g. version 58.0 gives /services/data/v58.0/sobjects/.
        return forProperties(properties).replace("/wave/", "/sobjects/");
    }

    /**
     * The site the user signs in at: the origin of the request's authorization URL.
     */
    public static String getSite(Request request) {
        String url = request.getProperty("authorize_url");
        // Resolving "/" keeps only the scheme, host and port, and the trailing slash is dropped. A
        // URL that cannot be parsed makes URI.create throw IllegalArgumentException.
        return StringUtil.isEmpty(url) ? null : java.net.URI.create(url).resolve("/").toString().replaceAll("/$", "");
    }

    public static String getBasePath(Response options) {
        return forProperties(options);
    }

    /**
     * The query language of the connection: SAQL unless set.
     */
    public static String getQueryLanguage(Connection2 connection) {
        return StringUtil.defaultIfEmpty(connection.get("QueryLanguage"), "SAQL");
    }

    /**
     * The table a SQL text reads: the name after FROM.
     */
    public static String tableNameFrom(String sql) {
        // Only the first FROM word counts. A bracketed or double-quoted name may hold spaces, and
        // any other name runs to the next whitespace. A text without FROM gives an empty name.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bFROM\\s+(\\[[^\\]]+\\]|\"[^\"]+\"|\\S+)").matcher(sql);
        return m.find() ? StringUtil.normalizeName(m.group(1)) : "";
    }
}

package VelroRia;

/**
 * The connection's settings that the query code reads.
 */
public class ConnectorConfig {

    private final DateConverter dateConverter;
    /**
     * There is one text per key; setting a key again replaces it.
     */
    private final java.util.Map<ConfigKey, String> settings = new java.util.EnumMap<>(ConfigKey.class);

    /**
     * @param dateFormat The pattern (java.time) that dates are written in.
     */
    public ConnectorConfig(String dateFormat) {
        this.dateConverter = new DateConverter(dateFormat);
    }

    public DateConverter getDateConverter() {
        return dateConverter;
    }

    /**
     * Sets a list setting as its comma-separated text.
     */
    public void set(ConfigKey key, String value) {
        settings.put(key, value);
    }

    public String[] getStrings(ConfigKey key, String[] defaultValue) {
        String value = settings.get(key);
        // Null or blank text gives the default. Items split on commas with surrounding spaces
        // dropped, so " a , b " gives [a, b].
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim().split("\\s*,\\s*");
    }
}

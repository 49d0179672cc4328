package VelroRia;

/**
 * The {@link ConnectorConfig} under the name the relative date functions use.
 */
public class ResourceSelector extends ConnectorConfig {

    public ResourceSelector(String dateFormat) {
        super(dateFormat);
    }

    public DateConverter getDateFormatter() {
        // The same converter as getDateConverter, under another name.
        return getDateConverter();
    }
}

package VelroRia;

/**
 * The {@link ConnectorConfig} under the name the date functions use.
 */
public class FunctionContext extends ConnectorConfig {

    public FunctionContext(String dateFormat) {
        super(dateFormat);
    }

    /**
     * Both getters answer the same converter as getDateConverter().
     */
    public DateConverter getDateFormat() {
        return getDateConverter();
    }

    public DateConverter getFormatter() {
        return getDateConverter();
    }
}

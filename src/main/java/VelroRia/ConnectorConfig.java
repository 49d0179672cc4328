package VelroRia;

/**
 * The connection's settings that the query code reads.
 */
public class ConnectorConfig {

    private final DateConverter dateConverter;

    /**
     * @param dateFormat The pattern (java.time) that dates are written in.
     */
    public ConnectorConfig(String dateFormat) {
        this.dateConverter = new DateConverter(dateFormat);
    }

    public DateConverter getDateConverter() {
        return dateConverter;
    }
}

package VelroRia;

/**
 * The error the driver raises: a message and the code (or category) it was raised under.
 */
public class QueryException extends ConnectorException {

    private final String code;

    public QueryException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

package VelroRia;

/**
 * An error of the connector, with its code.
 */
public class ConnectorException extends RuntimeException {

    /**
     * This exception is unchecked, since it extends RuntimeException, so methods may throw it
     * undeclared.
     */
    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}

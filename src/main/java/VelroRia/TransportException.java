package VelroRia;

/**
 * A failure of the HTTP transport.
 */
public class TransportException extends ConnectorException {

    /**
     * Only the message is kept; there is no cause.
     */
    public TransportException(String message) {
        super(message);
    }
}

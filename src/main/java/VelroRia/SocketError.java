package VelroRia;

/**
 * An error of a socket connection.
 */
public class SocketError extends RuntimeException {

    /**
     * Unchecked, so send and receive need not declare it.
     */
    public SocketError(String message) {
        super(message);
    }
}

package VelroRia;

/**
 * A {@link SocketError} as a wrapper throws it to its caller.
 */
public class SocketRuntimeException extends RuntimeException {

    /**
     * Keeps the error's message and chains the error as cause.
     */
    public SocketRuntimeException(SocketError cause) {
        super(cause.getMessage(), cause);
    }
}

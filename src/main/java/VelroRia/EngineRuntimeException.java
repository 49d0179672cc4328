package VelroRia;

/**
 * A {@link EngineException} as a wrapper throws it to its caller.
 */
public class EngineRuntimeException extends RuntimeException {

    public EngineRuntimeException(EngineException cause) {
        // Keeps the message, so a caller sees it without going to the cause.
        super(cause.getMessage(), cause);
    }
}

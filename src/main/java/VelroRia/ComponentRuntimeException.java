package VelroRia;

/**
 * A {@link ComponentException} as a wrapper throws it to its caller.
 */
public class ComponentRuntimeException extends RuntimeException {

    public ComponentRuntimeException(ComponentException cause) {
        // Keeps the message, and keeps the exception itself as the cause, code included.
        super(cause.getMessage(), cause);
    }
}

package VelroRia;

/**
 * An error of a component, with its code.
 */
public class ComponentException extends RuntimeException {

    private final int code;

    /**
     * Unchecked, so it can pass through methods that don't declare it.
     */
    public ComponentException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

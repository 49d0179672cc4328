package VelroRia;

/**
 * The error the driver raises: a message and the code (or category) it was raised under.
 */
public class QueryException extends ConnectorException {

    private final String code;
    /**
     * Errors are recoverable unless marked otherwise.
     */
    private boolean recoverable = true;

    public QueryException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Marks whether the operation may go on after this error; answers the error itself.
     */
    public QueryException setRecoverable(boolean recoverable) {
        // Returns this, so the marking can be chained where the error is built and thrown.
        this.recoverable = recoverable;
        return this;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}

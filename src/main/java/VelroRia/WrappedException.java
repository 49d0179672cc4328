package VelroRia;

import java.util.List;

/**
 * An error with its {@link ErrorDetails}, and the error class that marks it for the handler
 * that may ignore it.
 */
public class WrappedException extends QueryException {

    private final ErrorDetails details;
    private Class<? extends Throwable> handler;

    public WrappedException(ErrorDetails details) {
        super(String.valueOf(details.getCode()), details.getMessage());
        this.details = details;
    }

    public int getErrorCode() {
        return details.getCode();
    }

    public ErrorCategory getCategory() {
        return details.getCategory();
    }

    public List<ErrorInfo> getErrors() {
        return details.getErrors();
    }

    /**
     * Marks the error with the given error as its cause, so that a handler looking for that kind finds it.
     */
    public WrappedException ignoreWith(Throwable marker) {
        // Throwable takes one initCause per error: a second ignoreWith or withHandler on the same
        // error throws IllegalStateException.
        initCause(marker);
        return this;
    }

    public WrappedException withHandler(Throwable marker) {
        // Only another name for ignoreWith.
        return ignoreWith(marker);
    }
}

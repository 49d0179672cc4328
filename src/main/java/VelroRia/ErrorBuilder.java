/*
 * The message is fixed at creation, and code may be set any number of times, with the last value
 * winning (0 if never set). build passes the code as text in the exception's first argument.
 */
package VelroRia;

/**
 * Builds a {@link QueryException} from its message and code.
 */
public class ErrorBuilder {

    private final String message;
    private int code;

    private ErrorBuilder(String message) {
        this.message = message;
    }

    public static ErrorBuilder message(String message) {
        return new ErrorBuilder(message);
    }

    public ErrorBuilder code(int code) {
        this.code = code;
        return this;
    }

    public QueryException build() {
        return new QueryException(String.valueOf(code), message);
    }
}

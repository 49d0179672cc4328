package VelroRia;

/**
 * An error of the JOSE and stream components, with its code.
 */
public class JoseException extends RuntimeException {

    private final int code;

    public JoseException(Throwable cause) {
        // The cause must not be null; the message is taken from it and the code is 0.
        super(cause.getMessage(), cause);
        this.code = 0;
    }

    public JoseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

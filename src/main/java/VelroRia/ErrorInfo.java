package VelroRia;

/**
 * An error as the server reports it: its error code and message.
 */
public class ErrorInfo {

    private final String errorCode;
    private final String message;

    public ErrorInfo(String errorCode, String message) {
        // Either may be null; mapError treats a null code as unknown and falls back on another
        // message.
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

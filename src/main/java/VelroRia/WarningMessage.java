package VelroRia;

/**
 * A warning to report: its message, SQL state, vendor code and the error behind it, if any.
 */
public class WarningMessage {

    private final String message;
    private final String sqlState;
    private final int vendorCode;
    private final Throwable exception;

    /**
     * Stores the arguments as given, without checks; all fields are final, so a warning never
     * changes after it is made.
     */
    public WarningMessage(String message, String sqlState, int vendorCode, Throwable exception) {
        this.message = message;
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getVendorCode() {
        return vendorCode;
    }

    public Throwable getException() {
        return exception;
    }
}

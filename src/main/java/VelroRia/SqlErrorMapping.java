package VelroRia;

/**
 * The SQL form of a server error: its category (1 client info, 2 and 7 non-transient, 8 data,
 * 9 and 10 other), message, SQL state and vendor code.
 */
public class SqlErrorMapping {

    /**
     * One of the numbers listed above; it picks the kind of SQLException.
     */
    public final int category;
    public final String message;
    public final String sqlState;
    public final int vendorCode;

    public SqlErrorMapping(int category, String message, String sqlState, int vendorCode) {
        this.category = category;
        this.message = message;
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;
    }
}

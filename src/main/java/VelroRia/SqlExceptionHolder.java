package VelroRia;

import java.sql.SQLException;

/**
 * An error that carries the SQLException to report for it.
 */
public class SqlExceptionHolder extends Exception {

    private final SQLException sqlException;

    public SqlExceptionHolder(SQLException sqlException) {
        // The SQLException is both the message source and the cause, so stack traces show it.
        super(sqlException.getMessage(), sqlException);
        this.sqlException = sqlException;
    }

    public SQLException getSqlException() {
        return sqlException;
    }
}

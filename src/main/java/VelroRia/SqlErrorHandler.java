package VelroRia;

import java.sql.SQLException;

/**
 * Makes the next exception to chain after the SQLException of a server error.
 */
public interface SqlErrorHandler {

    /**
     * Gets the wrapped server error; its result goes next in the chain.
     */
    SQLException createNextException(WrappedException error);
}

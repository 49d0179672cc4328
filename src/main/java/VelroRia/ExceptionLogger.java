/*
 * Sends each exception, with its message and stack trace, to the "VelroRia" java.util.logging
 * logger at FINE level.
 */
package VelroRia;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the exceptions an operation handles.
 */
public class ExceptionLogger {

    private static final Logger LOG = Logger.getLogger("VelroRia");

    public static void log(Throwable e) {
        LOG.log(Level.FINE, e.getMessage(), e);
    }
}

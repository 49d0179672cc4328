package VelroRia;

import java.io.PrintStream;

/**
 * What a component runs on: here, the log it writes to, up to a level (0 none, 1 info, 2 verbose,
 * 3 debug).
 */
public class ComponentImpl {

    private final PrintStream log;
    private final int logLevel;

    public ComponentImpl(PrintStream log, int logLevel) {
        this.log = log;
        this.logLevel = logLevel;
    }

    public void log(int level, String source, String message) {
        // A message is written when its level is at most the set level; with no stream nothing is
        // written.
        if (log != null && level <= logLevel) {
            log.println("[" + source + "] " + message);
        }
    }
}

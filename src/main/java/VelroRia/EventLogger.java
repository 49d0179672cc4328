package VelroRia;

/**
 * The log of a scope's events, as a {@link ComponentImpl} writes it.
 */
public class EventLogger extends ComponentImpl {

    public EventLogger(java.io.PrintStream log, int logLevel) {
        // Log and level are passed on unchanged.
        super(log, logLevel);
    }
}

package VelroRia;

/**
 * A component that runs text through a pipe of processors, with an optional log.
 */
abstract class PipeComponent {

    private ComponentImpl logger;

    protected void initialize() {
        // initialize() only resets, so a subclass's starting state must be set in reset().
        reset();
    }

    public abstract void reset();

    public ComponentImpl getLogger() {
        return logger;
    }

    public void setLogger(ComponentImpl logger) {
        this.logger = logger;
    }

    protected String formatMessage(String message, Object... args) {
        return ErrorFactory.format(message, args);
    }

    /**
     * Logs the message, if the component has a logger.
     */
    protected void log(String message) {
        if (logger != null) {
            // Logged at level 1 under the subclass's simple name. With no logger the message is
            // dropped.
            logger.log(1, getClass().getSimpleName(), message);
        }
    }
}

package VelroRia;

/**
 * A task on a request context, such as describing a table or signing in, as it overrides.
 */
public interface ExportTask {

    default void initialize(RequestContext context) throws ConnectorException {
    }

    /**
     * The command text the task runs, or null.
     */
    default String getCommandText() {
        return null;
    }

    /**
     * The implementing class's simple name; an anonymous class gives an empty string.
     */
    default String getName() {
        return getClass().getSimpleName();
    }

    default void authenticate(Request request) throws ConnectorException {
    }
}

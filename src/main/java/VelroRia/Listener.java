package VelroRia;

/**
 * A command run on a request context: the one way of running it that it overrides.
 */
public interface Listener {

    default void execute(RequestContext context) throws ConnectorException {
    }

    default void execute(Request request) throws ConnectorException {
        // The cast selects the context overload. Without it, this call would recurse into itself.
        execute((RequestContext) request);
    }

    /**
     * The values of the row the command writes, as text, or null.
     */
    default String fetchRowValues() {
        return null;
    }
}

package VelroRia;

/**
 * A command run on a request context.
 */
public interface Listener {

    void execute(RequestContext context) throws ConnectorException;

    /**
     * The values of the row the command writes, as text, or null.
     */
    String fetchRowValues();
}

package VelroRia;

/**
 * A task that describes a table on a request context.
 */
public interface ExportTask {

    void initialize(RequestContext context) throws ConnectorException;

    /**
     * The command text the task runs, or null.
     */
    String getCommandText();
}

package VelroRia;

/**
 * Takes the rows of an answer as a {@link RequestContext} reads them: each is handed over, its
 * values become the context's current row, and then it is finished.
 */
public interface StatementExecutor {

    /**
     * Both steps do nothing by default, so an executor overrides only those it needs.
     */
    default void handleResponse(Row values) throws ConnectorException {
    }

    default void finish(Row values) throws ConnectorException {
    }
}

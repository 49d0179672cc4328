package VelroRia;

/**
 * Visits the statements of a query, or the rows an operation answers, as it overrides.
 */
public interface Visitor {

    /**
     * Every method has an empty default, so a visitor overrides only what it needs.
     */
    default void visit(QueryObject statement) throws Exception {
    }

    /**
     * Takes a row an operation answers.
     */
    default void onRow(Response row) throws ConnectorException {
    }

    default void addResult(Response row) throws ConnectorException {
    }
}

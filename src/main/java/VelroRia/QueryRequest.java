package VelroRia;

/**
 * A request to run a query: the context it runs in and its parameters.
 */
public class QueryRequest {

    private final QueryRequestContext context;
    private final ParameterList parameters;

    public QueryRequest(Query query, ParameterList parameters) {
        // Each request builds its own context around the query.
        this.context = new QueryRequestContext(query);
        this.parameters = parameters;
    }

    public QueryRequestContext getContext() {
        return context;
    }

    public ParameterList getParameters() {
        return parameters;
    }

    /**
     * The query a request runs.
     */
    public static class QueryRequestContext {

        private final Query query;

        QueryRequestContext(Query query) {
            this.query = query;
        }

        public Query getQuery() {
            return query;
        }
    }
}

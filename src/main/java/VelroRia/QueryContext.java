package VelroRia;

/**
 * The query that a table source or a rewrite works for.
 */
public class QueryContext {

    private final Query query;

    /**
     * The query is kept as given.
     */
    public QueryContext(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }
}

package VelroRia;

/**
 * The query that a table source or a rewrite works for.
 */
public class QueryContext {

    private final SelectQuery query;

    public QueryContext(SelectQuery query) {
        this.query = query;
    }

    public SelectQuery getQuery() {
        return query;
    }
}

package VelroRia;

/**
 * A {@link QueryContext} under the name some rules use.
 */
public class RewriteContext extends QueryContext {

    public RewriteContext(Query query) {
        // Passes the query to QueryContext unchanged.
        super(query);
    }
}

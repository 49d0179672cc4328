package VelroRia;

/**
 * A {@link QueryContext} under the name some rules use.
 */
public class RuleContext extends QueryContext {

    public RuleContext(Query query) {
        // Passes the query to QueryContext unchanged.
        super(query);
    }
}

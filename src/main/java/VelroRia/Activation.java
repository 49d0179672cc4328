package VelroRia;

/**
 * The query a plan is being made for.
 */
public class Activation {

    private final QueryModel query;

    /**
     * The query is fixed when the activation is made; nothing here changes it.
     */
    public Activation(QueryModel query) {
        this.query = query;
    }

    public QueryModel getQuery() {
        return query;
    }
}

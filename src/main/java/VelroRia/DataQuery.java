package VelroRia;

/**
 * A {@link Query} as a request for data.
 */
public class DataQuery extends Query {

    /**
     * This adds nothing to Query; the statement passes straight to its constructor.
     */
    public DataQuery(QueryObject statement) {
        super(statement);
    }
}

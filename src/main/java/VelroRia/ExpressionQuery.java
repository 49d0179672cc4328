package VelroRia;

/**
 * A statement of expressions, as the rewriters see it.
 */
public abstract class ExpressionQuery extends Connection3 {

    /**
     * Passes the database set on to Connection3 as given.
     */
    protected ExpressionQuery(DatabaseSet databases) {
        super(databases);
    }
}

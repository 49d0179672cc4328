package VelroRia;

/**
 * An {@link EnclosingExpression} under the name the rewriters use.
 */
public abstract class SetQuery extends EnclosingExpression {

    protected SetQuery(Connection3 left, DatabaseSet databases) {
        // Both arguments pass to EnclosingExpression unchanged.
        super(left, databases);
    }
}

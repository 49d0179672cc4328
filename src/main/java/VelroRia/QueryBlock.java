package VelroRia;

/**
 * A {@link ConnectionBase} under the name some callers use.
 */
public abstract class QueryBlock extends QueryModel {

    /**
     * Adds no state. Both constructors pass their argument straight to QueryModel.
     */
    protected QueryBlock(DatabaseSet databases) {
        super(databases);
    }

    protected QueryBlock(ConnectionBase parent) {
        super(parent);
    }
}

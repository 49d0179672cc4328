package VelroRia;

/**
 * A {@link ConnectionBase} under the name some callers use.
 */
public abstract class QueryBase extends ConnectionBase {

    /**
     * Adds no state. Both constructors pass their argument straight up.
     */
    protected QueryBase(DatabaseSet databases) {
        super(databases);
    }

    protected QueryBase(ConnectionBase parent) {
        super(parent);
    }
}

package VelroRia;

/**
 * A {@link ConnectionBase} under the name some callers use.
 */
public abstract class QueryModel extends QueryBase {

    protected QueryModel(DatabaseSet databases) {
        super(databases);
    }

    protected QueryModel(ConnectionBase parent) {
        super(parent);
    }
}

/*
 * A QueryBlock over the given databases; it adds nothing of its own.
 */
package VelroRia;

/**
 * A SELECT statement.
 */
public class SelectQuery extends QueryBlock {

    public SelectQuery(DatabaseSet databases) {
        super(databases);
    }
}

package VelroRia;

/**
 * The parts of a query that a plan pushes to the server or keeps.
 */
public enum ColumnKey {
    Select,
    Where,
    GroupBy,
    Having,
    OrderBy,
    Limit,
    Aggregation
}

package VelroRia;

/**
 * The set operations between queries.
 */
public enum SetOperator {
    /**
     * The _ALL forms keep duplicate rows; the others remove them.
     */
    UNION,
    UNION_ALL,
    INTERSECT,
    INTERSECT_ALL,
    EXCEPT,
    EXCEPT_ALL
}

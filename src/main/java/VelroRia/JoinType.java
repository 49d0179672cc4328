package VelroRia;

/**
 * The kinds of join.
 */
public enum JoinType {
    /**
     * JoinClause writes the constant's name as the keyword, as in LEFT JOIN.
     */
    INNER,
    LEFT,
    RIGHT,
    FULL,
    CROSS
}

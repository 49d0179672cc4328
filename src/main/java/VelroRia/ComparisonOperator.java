package VelroRia;

/**
 * The operators of a comparison, with their SQL.
 */
public enum ComparisonOperator {
    EQUAL("="),
    NOT_EQUAL("<>"),
    BIGGER(">"),
    BIGGER_EQUAL(">="),
    SMALLER("<"),
    SMALLER_EQUAL("<="),
    IN("IN"),
    NOT_IN("NOT IN"),
    LIKE("LIKE"),
    NOT_LIKE("NOT LIKE"),
    IS("IS"),
    IS_NOT("IS NOT");

    private final String sql;

    ComparisonOperator(String sql) {
        this.sql = sql;
    }

    public String toSql() {
        return sql;
    }

    /**
     * The operator with its sides swapped, as 5 < a is a > 5.
     */
    public ComparisonOperator reverse() {
        // Only the ordering operators change; equality, IN, LIKE and IS come back as they are.
        switch (this) {
            case BIGGER: return SMALLER;
            case BIGGER_EQUAL: return SMALLER_EQUAL;
            case SMALLER: return BIGGER;
            case SMALLER_EQUAL: return BIGGER_EQUAL;
            default: return this;
        }
    }
}

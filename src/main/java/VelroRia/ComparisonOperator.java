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
}

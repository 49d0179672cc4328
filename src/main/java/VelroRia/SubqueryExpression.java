package VelroRia;

/**
 * A query used as an expression: the right side of IN, EXISTS, or a scalar value.
 */
public class SubqueryExpression extends SelectItem {

    /**
     * Wrapping the SQL in parentheses lets it stand where an expression goes, as after IN or
     * EXISTS.
     */
    private final SelectQuery query;

    public SubqueryExpression(SelectQuery query) {
        this.query = query;
    }

    public SelectQuery getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "(" + query.toSql() + ")";
    }
}

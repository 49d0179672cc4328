/*
 * Wraps a subquery expression as a select item whose alias is set at construction.
 */
package VelroRia;

/**
 * A subquery in a select list, which gives one value.
 */
public class ScalarSubquery extends SelectItem {

    private final SubqueryExpression expression;

    public ScalarSubquery(SubqueryExpression expression, String alias) {
        this.expression = expression;
        this.alias = alias;
    }

    public SubqueryExpression getExpression() {
        return expression;
    }

    /**
     * Unlike SelectItem, this never falls back to the name, so it gives null when no alias was
     * given.
     */
    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        // Prints only the subquery, without the alias.
        return expression.toString();
    }
}

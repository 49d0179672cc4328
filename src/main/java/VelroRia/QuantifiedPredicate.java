/*
 * Holds a quantifier word and the subquery it applies to, and prints them as SQL.
 */
package VelroRia;

/**
 * A condition on a subquery's rows: EXISTS (subquery).
 */
public class QuantifiedPredicate extends BooleanExpression {

    private final String quantifier;
    private final SubqueryExpression subquery;

    public QuantifiedPredicate(String quantifier, SubqueryExpression subquery) {
        this.quantifier = quantifier;
        this.subquery = subquery;
    }

    public String getQuantifier() {
        return quantifier;
    }

    public SubqueryExpression getSubquery() {
        return subquery;
    }

    /**
     * With quantifier "EXISTS" it prints "EXISTS " followed by the subquery's own text, with
     * nothing added around it.
     */
    @Override
    public String toString() {
        return quantifier + " " + subquery;
    }
}

package VelroRia;

/**
 * Queries joined by UNION (or another set operation): the first on the left, the others, in
 * order, on the right.
 */
public class UnionQuery extends SetQuery {

    public UnionQuery(Connection3 left, DatabaseSet databases) {
        super(left, databases);
    }

    /**
     * Adds a query after the last one.
     */
    public void add(Connection3 query) {
        // The chain leans right: with A UNION B, adding C gives A UNION (B UNION C).
        if (right == null) {
            right = query;
        } else if (right instanceof UnionQuery && ((UnionQuery) right).operator == operator) {
            ((UnionQuery) right).add(query);
        } else {
            // A right side that is a single query, or a set with another operator, is wrapped so
            // the new query joins it under this operator.
            UnionQuery rest = new UnionQuery(right, databases);
            rest.setOperator(operator);
            rest.add(query);
            right = rest;
        }
    }
}

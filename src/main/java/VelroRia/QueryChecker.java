package VelroRia;

/**
 * Checks the criteria with NOT of a query: a NOT may not apply to a subquery (NOT EXISTS,
 * NOT IN (SELECT ...), or NOT around a condition holding one).
 */
class QueryChecker {

    public void check(Query query) throws QueryException {
        // Only the WHERE condition is checked, and a null WHERE passes.
        check(query.getStatement().getWhere(), false);
    }

    private static void check(SqlNode node, boolean negated) throws QueryException {
        if (node == null) {
            return;
        }
        // Once a NOT is met, every node below it is checked as negated.
        if (node instanceof LogicalExpression && ((LogicalExpression) node).getOperator() == LogicalOperator.Not) {
            negated = true;
        }
        // NOT IN with a subquery on its right side is rejected whether or not a NOT encloses it.
        if (negated && (node instanceof QuantifiedPredicate || node instanceof SubqueryExpression)
                || node instanceof ComparisonExpression && ((ComparisonExpression) node).getOperator() == ComparisonOperator.NOT_IN
                        && ((ComparisonExpression) node).getRight() instanceof SubqueryExpression) {
            throw new QueryException("Criteria", "NOT cannot be applied to a subquery: " + node + ".");
        }
        for (SqlNode child : node.children()) {
            check(child, negated);
        }
    }
}

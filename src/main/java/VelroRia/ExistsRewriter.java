/*
 * Flattens the WHERE's AND tree into a list of conjuncts. For each conjunct that is a
 * QuantifiedPredicate, or a NOT around one, it fills the shared context and runs the rest of the
 * chain, once per match. The list is built before any rewrite, so changes to the WHERE do not
 * alter which conjuncts are visited.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The first step of turning [NOT] EXISTS into a join: finds each [NOT] EXISTS among the ANDed
 * conditions of the WHERE and hands it, with its subquery, to the next step.
 */
class ExistsRewriter extends QueryRewriter {

    public ExistsRewriter(QueryRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(QueryBlock query, QueryScope scope, TableVisitContext context) {
        List<BooleanExpression> conditions = new ArrayList<>();
        conjuncts(query.getWhere(), conditions);
        for (BooleanExpression condition : conditions) {
            // For NOT, the predicate is the right operand: NOT EXISTS (q) gives negated=true and
            // the inner QuantifiedPredicate. context.predicate still holds the whole NOT, so the
            // later step replaces all of it.
            boolean negated = condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.Not;
            ExpressionArg predicate = negated ? ((LogicalExpression) condition).getRight() : condition;
            if (predicate instanceof QuantifiedPredicate) {
                context.predicate = condition;
                context.negated = negated;
                context.subquery = ((QuantifiedPredicate) predicate).getSubquery().getQuery();
                // Reset so that a derived table from the previous match does not carry over into
                // this one.
                context.derived = null;
                super.rewrite(query, scope, context);
            }
        }
    }

    /**
     * Conjuncts come out left to right, so a AND (b AND c) yields [a, b, c]. A null condition adds
     * nothing.
     */
    static void conjuncts(ExpressionArg condition, List<BooleanExpression> out) {
        if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
            conjuncts(((LogicalExpression) condition).getLeft(), out);
            conjuncts(((LogicalExpression) condition).getRight(), out);
        } else if (condition != null) {
            out.add((BooleanExpression) condition);
        }
    }
}

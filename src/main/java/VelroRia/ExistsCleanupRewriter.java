/*
 * Builds a null check on the probe column of the derived table prepared by the earlier steps. It
 * swaps that check into the WHERE and then passes control on through the parent chain.
 */
package VelroRia;

import java.util.List;

/**
 * The last step: puts "derived.c0 IS NOT NULL" (a semi join) or, for NOT EXISTS, "IS NULL"
 * (an anti join) in place of the predicate in the WHERE.
 */
class ExistsCleanupRewriter extends QueryRewriter {

    private final RewriteKind kind;

    public ExistsCleanupRewriter(RewriteKind kind, QueryRewriter parent, List<Exception> errors) {
        super(parent, errors);
        this.kind = kind;
    }

    @Override
    public void rewrite(QueryBlock query, QueryScope scope, TableVisitContext context) {
        // The probe is qualified by the derived table's alias, so context.derived and
        // context.probeColumn must already be filled in.
        ColumnReference probe = new ColumnReference(FieldDescriptor.named(context.derived.getAlias()).build(), context.probeColumn);
        BooleanExpression check = new ComparisonExpression(probe, context.negated ? ComparisonOperator.IS : ComparisonOperator.IS_NOT,
                Literal.nullValue());
        query.setWhere(replace(query.getWhere(), context.predicate, check));
        super.rewrite(query, scope, context);
    }

    private static BooleanExpression replace(BooleanExpression condition, BooleanExpression target, BooleanExpression with) {
        // Matching is by reference, and only AND nodes are searched, so a target under OR is left
        // where it is. Every AND node is rebuilt as a new object, while other branches are
        // returned unchanged.
        if (condition == target) {
            return with;
        }
        if (condition instanceof LogicalExpression && ((LogicalExpression) condition).getOperator() == LogicalOperator.And) {
            LogicalExpression and = (LogicalExpression) condition;
            return new LogicalExpression(replace((BooleanExpression) and.getLeft(), target, with), LogicalOperator.And,
                    replace((BooleanExpression) and.getRight(), target, with));
        }
        return condition;
    }
}

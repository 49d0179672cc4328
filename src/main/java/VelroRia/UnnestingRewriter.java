package VelroRia;

import java.util.List;

/**
 * The third step: LEFT JOINs the derived table to the query's FROM on the join condition.
 */
class UnnestingRewriter extends QueryRewriter {

    public UnnestingRewriter(QueryRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(QueryBlock query, QueryScope scope, TableVisitContext context) {
        // Without a derived table, neither the join nor the steps after it run.
        if (context.derived != null) {
            // A LEFT join keeps the outer rows that have no match in the derived table.
            query.setFrom(JoinBuilder.join(query.getFrom(), context.derived, JoinType.LEFT, context.condition, null, false));
            super.rewrite(query, scope, context);
        }
    }
}

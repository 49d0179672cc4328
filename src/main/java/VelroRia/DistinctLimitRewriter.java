package VelroRia;

import java.util.List;

/**
 * Writes SELECT DISTINCT ... LIMIT as a GROUP BY of the selected expressions with the same
 * LIMIT, so that the limit counts distinct rows. A select list with * or an aggregate, or a
 * query already grouped, is left as it is; * is recorded as an error.
 */
class DistinctLimitRewriter extends QueryRewriter {

    private final MetadataProvider metadata;

    public DistinctLimitRewriter(QueryRewriter parent, MetadataProvider metadata) {
        super(parent, null);
        this.metadata = metadata;
    }

    public void rewrite(SelectQuery query, List<Exception> errors, RewriteContext context) {
        // Already grouped, or has aggregates: the query is left alone and keeps DISTINCT.
        if (!query.getGroupBy().isEmpty() || query.getAggregateCount() > 0) {
            return;
        }
        ExpressionList groupBy = new ExpressionList();
        for (Object item : query.getSelectList()) {
            // Every item that isn't a TableStarItem must be a CallableExpression, or the cast
            // throws.
            if (item instanceof TableStarItem || ((CallableExpression) item).hasName("*")) {
                errors.add(new QueryException("Normalizer", "SELECT DISTINCT * ... LIMIT can't be grouped by its columns."));
                // Returns before any change, so the query keeps DISTINCT and no GROUP BY.
                return;
            }
            groupBy.add(item);
        }
        query.setGroupBy(groupBy, false);
        // GROUP BY over the whole select list already gives one row per distinct row.
        query.setDistinct(false);
    }
}

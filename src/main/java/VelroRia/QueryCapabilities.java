/*
 * Subclasses answer the abstract supports checks, and buildPlan files every element that gets a
 * false answer under its ColumnKey in a fresh QueryPlan. Each plan gets one Activation, made once
 * and passed to every check that takes one. The plan is also kept in a field, so
 * addResidualExpression files into the plan being built or the one built last.
 */
package VelroRia;

/**
 * Decides which parts of a query the server can run: a plan asks each part in turn (select items,
 * WHERE, GROUP BY items, HAVING, ORDER BY items, LIMIT, aggregation) and records the parts it
 * can't push, and the residual expressions it is told of, as unsupported.
 */
public abstract class QueryCapabilities {

    protected MetadataSource dataSource;
    /**
     * Starts as an empty Response, so getSettings answers non-null before configure runs;
     * configure replaces it with whatever it is given.
     */
    private Response settings = new Response();
    private QueryPlan plan;

    /**
     * Where table metadata is read from, and the connection's settings (PageSize, ...).
     */
    public void configure(MetadataSource dataSource, Response settings) {
        this.dataSource = dataSource;
        this.settings = settings;
    }

    protected Response getSettings() {
        return settings;
    }

    public QueryPlan plan(QueryModel query) {
        return createPlan(query);
    }

    protected QueryPlan createPlan(QueryModel query) {
        return buildPlan(query);
    }

    /**
     * Override point: buildPlan calls it once per plan and shares its result across all the
     * checks.
     */
    protected Activation activation(QueryModel query) {
        return new Activation(query);
    }

    protected final QueryPlan buildPlan(QueryModel query) {
        plan = new QueryPlan();
        Activation activation = activation(query);
        for (SelectItem item : query.getSelectItems()) {
            if (!supportsSelectItem(item, activation)) {
                plan.addUnsupported(ColumnKey.Select, item);
            }
        }
        if (query.getWhere() != null && !supportsWhere(query.getWhere(), activation)) {
            plan.addUnsupported(ColumnKey.Where, query.getWhere());
        }
        for (ExpressionArg item : query.getGroupBy()) {
            if (!supportsGroupBy(item, activation)) {
                plan.addUnsupported(ColumnKey.GroupBy, item);
            }
        }
        // supportsHaving is asked before the null test, so implementations must accept a null
        // expression; a missing HAVING is never filed.
        if (!supportsHaving(query.getHaving(), activation) && query.getHaving() != null) {
            plan.addUnsupported(ColumnKey.Having, query.getHaving());
        }
        for (OrderItem item : query.getOrderBy()) {
            if (!supportsOrderBy(item, activation)) {
                // Only the ordered expression is filed, without the OrderItem around it.
                plan.addUnsupported(ColumnKey.OrderBy, item.getExpression());
            }
        }
        if (query.limit != null && !supportsLimit(query.limit)) {
            plan.addUnsupported(ColumnKey.Limit, query.limit);
        }
        // supportsAggregation always receives null here; on false, the whole select list is filed
        // as one element.
        if (query.getAggregateCount() > 0 && !supportsAggregation(null)) {
            plan.addUnsupported(ColumnKey.Aggregation, query.getSelectItems());
        }
        return plan;
    }

    /**
     * Relies on the plan field, so it must be called after buildPlan has started; before the first
     * plan there is nothing to add to.
     */
    protected void addResidualExpression(Expression expression, ColumnKey key) {
        plan.addUnsupported(key, expression);
    }

    protected abstract boolean supportsSelectItem(SelectItem expression, Activation activation);

    protected abstract boolean supportsWhere(ExpressionArg expression, Activation activation);

    protected abstract boolean supportsOrderBy(OrderItem item, Activation activation);

    protected abstract boolean supportsHaving(BooleanExpression expression, Activation activation);

    protected abstract boolean supportsGroupBy(ExpressionArg expression, Activation activation);

    protected abstract boolean supportsLimit(ExpressionArg expression);

    protected abstract boolean supportsAggregation(ExpressionArg expression);
}

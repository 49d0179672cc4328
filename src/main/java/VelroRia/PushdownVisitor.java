/*
 * Answers, for each clause of a query, whether it can be sent to the server, by turning each
 * capability check into a call to an abstract visit method. activation builds a Context from the
 * query, and each check casts the activation it gets back to Context, so the activation passed to
 * the supports methods must be one this class created. Plans are built by routing the query
 * through the QueryBase overload to buildPlan.
 */
package VelroRia;

/**
 * {@link QueryCapabilities} asked through visits: each part of the query is visited, and the
 * visit says whether the server can run it.
 */
public abstract class PushdownVisitor extends QueryCapabilities {

    /**
     * The data source last given to configure; null until configure runs.
     */
    protected MetadataSource connectionInfo;

    @Override
    public void configure(MetadataSource dataSource, Response settings) {
        super.configure(dataSource, settings);
        this.connectionInfo = dataSource;
    }

    @Override
    protected QueryPlan createPlan(QueryModel query) {
        return createPlan((QueryBase) query);
    }

    /**
     * Overriding this overload changes plan building for every call of createPlan with a
     * QueryModel.
     */
    protected QueryPlan createPlan(QueryBase query) {
        return buildPlan((QueryModel) query);
    }

    @Override
    protected Activation activation(QueryModel query) {
        return new Context(query);
    }

    protected void registerColumn(Expression expression, ColumnKey key) {
        addResidualExpression(expression, key);
    }

    protected abstract boolean visitSelectItem(SelectItem item, Context context);

    protected abstract boolean visitFilter(ExpressionArg filter, Context context);

    protected abstract boolean visitOrderItem(OrderItem item, Context context);

    protected abstract boolean visitQualifier(BooleanExpression qualifier, Context context);

    protected abstract boolean visitGroupItem(ExpressionArg item, Context context);

    protected abstract boolean canPushLimit(ExpressionArg limit);

    protected abstract boolean canPushHaving(ExpressionArg having);

    @Override
    protected boolean supportsSelectItem(SelectItem item, Activation activation) {
        return visitSelectItem(item, (Context) activation);
    }

    @Override
    protected boolean supportsWhere(ExpressionArg filter, Activation activation) {
        return visitFilter(filter, (Context) activation);
    }

    @Override
    protected boolean supportsOrderBy(OrderItem item, Activation activation) {
        return visitOrderItem(item, (Context) activation);
    }

    /**
     * HAVING is pushed only when the qualifier visit and canPushHaving both agree; canPushHaving
     * is not called once the visit answers false.
     */
    @Override
    protected boolean supportsHaving(BooleanExpression having, Activation activation) {
        return visitQualifier(having, (Context) activation) && canPushHaving(having);
    }

    @Override
    protected boolean supportsGroupBy(ExpressionArg item, Activation activation) {
        return visitGroupItem(item, (Context) activation);
    }

    @Override
    protected boolean supportsLimit(ExpressionArg limit) {
        return canPushLimit(limit);
    }

    /**
     * Aggregations are always reported as supported, with no visit made.
     */
    @Override
    protected boolean supportsAggregation(ExpressionArg expression) {
        return true;
    }
}

/*
 * Keeps LIMIT and OFFSET as expressions and turns them into ints only on read. Several getters are
 * alias pairs over one field (getGroupBy and getGroupByItems, getOrderBy and getOrderItems,
 * getTable and getFrom), so a change made through one shows through the other. tailSql renders the
 * trailing clauses from these fields.
 */
package VelroRia;

/**
 * A query: a SELECT, or a set operation of queries. Beside its select list, table and WHERE
 * condition it has its GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET (-1 when absent).
 */
public abstract class QuerySpecification extends ExpressionQuery {

    protected boolean distinct;
    protected ExpressionList<ExpressionArg> groupBy = new ExpressionList<ExpressionArg>();
    protected boolean withRollup;
    protected BooleanExpression having;
    protected ExpressionList<OrderItem> orderBy = new ExpressionList<OrderItem>();
    protected ExpressionArg limit;
    protected ExpressionArg offset;

    protected QuerySpecification(DatabaseSet databases) {
        super(databases);
    }

    @Override
    protected void copyFrom(Connection3 other) {
        // The base copy runs first; when other is not a QuerySpecification, this query's own
        // clauses stay as they were.
        super.copyFrom(other);
        if (other instanceof QuerySpecification) {
            QuerySpecification q = (QuerySpecification) other;
            distinct = q.distinct;
            groupBy = q.groupBy.clone();
            withRollup = q.withRollup;
            // having, limit and offset are shared references; only the two lists go through
            // clone().
            having = q.having;
            orderBy = q.orderBy.clone();
            limit = q.limit;
            offset = q.offset;
        }
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public FieldDescriptor getTable() {
        return getFrom();
    }

    public void setTable(FieldDescriptor table) {
        setFrom(table);
    }

    public String getName() {
        return getTableName();
    }

    public String getTableName() {
        return from == null ? null : from.getTableName();
    }

    public ExpressionList<SelectItem> getSelectItems() {
        return getSelectList();
    }

    public ExpressionList<ExpressionArg> getGroupBy() {
        return groupBy;
    }

    public ExpressionList<ExpressionArg> getGroupByItems() {
        return groupBy;
    }

    @SuppressWarnings("unchecked")
    public void setGroupBy(ExpressionList groupBy, boolean withRollup) {
        this.groupBy = groupBy;
        this.withRollup = withRollup;
    }

    public boolean isWithRollup() {
        return withRollup;
    }

    public BooleanExpression getHaving() {
        return having;
    }

    public void setHaving(BooleanExpression having) {
        this.having = having;
    }

    public void setHaving(Expression having) {
        // Casts, so an expression that is not a BooleanExpression throws ClassCastException here.
        this.having = (BooleanExpression) having;
    }

    public int getHavingCount() {
        return having == null ? 0 : 1;
    }

    public ExpressionList<OrderItem> getOrderBy() {
        return orderBy;
    }

    public ExpressionList<OrderItem> getOrderItems() {
        return orderBy;
    }

    public void setOrderBy(ExpressionList<OrderItem> orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * The LIMIT, or -1 when there is none.
     */
    public int getLimit() {
        return valueOf(limit);
    }

    public int getLimitValue() {
        return getLimit();
    }

    public void setLimit(ExpressionArg limit) {
        this.limit = limit;
    }

    public void setLimit(int limit) {
        // A negative value clears the clause: setLimit(-1) stores null and getLimit answers -1.
        // setLimit(10) stores a NUMBER literal with the text 10, which reads back as 10.
        this.limit = limit < 0 ? null : new Literal(LiteralType.NUMBER, String.valueOf(limit));
    }

    /**
     * The OFFSET, or -1 when there is none.
     */
    public int getOffset() {
        return valueOf(offset);
    }

    public void setOffset(ExpressionArg offset) {
        this.offset = offset;
    }

    public void setOffset(int offset) {
        this.offset = offset < 0 ? null : new Literal(LiteralType.NUMBER, String.valueOf(offset));
    }

    private static int valueOf(ExpressionArg value) {
        // Only a NUMBER literal yields a count; any other expression gives -1 even though the
        // clause is present. Text that is not an int, such as 10.5, makes parseInt throw
        // NumberFormatException.
        return value instanceof Literal && ((Literal) value).getValue().getType() == LiteralType.NUMBER
                ? Integer.parseInt(((Literal) value).getText()) : -1;
    }

    /**
     * The ORDER BY, LIMIT and OFFSET clauses as SQL, each with a leading space.
     */
    protected String tailSql() {
        StringBuilder sql = new StringBuilder();
        // Clauses follow SQL order ORDER BY, LIMIT, OFFSET, each only when set; with none the
        // result is empty.
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(join(orderBy));
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        if (offset != null) {
            sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    static String join(java.util.List<?> items) {
        StringBuilder sql = new StringBuilder();
        for (Object item : items) {
            // A comma is written only once something is already in the builder, so items a and b
            // become a, b.
            sql.append(sql.length() > 0 ? ", " : "").append(item);
        }
        return sql.toString();
    }
}

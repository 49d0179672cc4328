package VelroRia;

/**
 * A query of one table reference (a query object, not a network connection), with the query it
 * is nested in, if any.
 */
public abstract class ConnectionBase extends QuerySpecification {

    protected ConnectionBase parent;

    protected ConnectionBase(DatabaseSet databases) {
        super(databases);
    }

    protected ConnectionBase(ConnectionBase parent) {
        // A null parent gives no databases and no parent query.
        super(parent == null ? null : parent.databases);
        this.parent = parent;
    }

    public ConnectionBase getParent() {
        return parent;
    }

    /**
     * The source id of the main table; its joined tables follow it from 1 on.
     */
    public int getSourceId() {
        return 0;
    }

    /**
     * The table reference of a source id.
     */
    public FieldDescriptor getTableInfo(int sourceId) {
        // Id 0 is the main table and id n is the nth join, e.g. id 2 is getJoins().get(1). An id
        // past the joins throws IndexOutOfBoundsException.
        return sourceId == 0 ? from : from.getJoins().get(sourceId - 1).getTable();
    }

    /**
     * The table reference (main or joined) that the name refers to.
     */
    public FieldDescriptor getFieldDescriptor(String referenceName) {
        // Ids run from 0 to the join count inclusive, the main table first; names match in any
        // case.
        for (int i = 0; i <= getJoinConditions().size(); i++) {
            if (getTableInfo(i).getReferenceName().equalsIgnoreCase(referenceName)) {
                return getTableInfo(i);
            }
        }
        // A name that matches no table answers the main table.
        return from;
    }

    /**
     * The name the main table is referred to by.
     */
    public String getDefaultAlias() {
        return from == null ? null : from.getReferenceName();
    }

    public ExpressionList<JoinClause> getJoinConditions() {
        // Without a FROM there are no joins, so this is an empty list, not null.
        return from == null ? new ExpressionList<JoinClause>() : from.getJoins();
    }

    /**
     * How many aggregate functions the select list calls, inside expressions too.
     */
    public int getAggregateCount() {
        int count = 0;
        for (Object item : selectList) {
            count += aggregateCount((SqlNode) item);
        }
        return count;
    }

    private static int aggregateCount(SqlNode node) {
        // A call counts when its name is an aggregate. Its arguments are searched too, so SUM(a) +
        // COUNT(b) counts 2.
        int count = node instanceof FunctionCall && FunctionRegistry.isAggregate(((FunctionCall) node).getName()) ? 1 : 0;
        for (SqlNode child : node.children()) {
            // Null children count 0.
            count += child == null ? 0 : aggregateCount(child);
        }
        return count;
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visit(this);
    }

    @Override
    public String toSql() {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(distinct ? "DISTINCT " : "");
        for (int i = 0; i < selectList.size(); i++) {
            Expression item = (Expression) selectList.get(i);
            // Items are comma-separated, and an alias follows AS, quoted by the tokenizer.
            sql.append(i > 0 ? ", " : "").append(item).append(item.alias != null ? " AS " + SqlTokenizer.quote(item.alias) : "");
        }
        if (from != null) {
            sql.append(" FROM ").append(from);
        }
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (!groupBy.isEmpty()) {
            sql.append(" GROUP BY ").append(join(groupBy)).append(withRollup ? " WITH ROLLUP" : "");
        }
        if (having != null) {
            sql.append(" HAVING ").append(having);
        }
        // Clauses come in SQL order: select list, FROM, WHERE, GROUP BY, HAVING, then whatever
        // tailSql adds.
        return sql.append(tailSql()).toString();
    }
}

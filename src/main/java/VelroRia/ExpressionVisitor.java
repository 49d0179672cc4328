package VelroRia;

/**
 * Walks an expression tree, each node before its children. Visiting a query walks its WHERE
 * and HAVING conditions, with the query's table as the table of unqualified columns.
 */
public abstract class ExpressionVisitor {

    /**
     * The query being visited. visitQuery restores it afterwards, so a nested query sees its outer
     * queries through getParent.
     */
    private ConnectionBase query;

    protected SqlNode visit(SqlNode node) throws Exception {
        for (SqlNode child : node.children()) {
            if (child != null) {
                visit(child);
            }
        }
        return node;
    }

    public void visitQuery(SelectQuery query) throws Exception {
        // The outer default table name and query are saved and restored in finally, so a nested
        // visitQuery, or one that throws, leaves the outer state as it was.
        String outer = StringUtil.getDefaultTableName();
        ConnectionBase outerQuery = this.query;
        StringUtil.setDefaultTableName(query.getTableName());
        this.query = query;
        try {
            // WHERE is visited before HAVING; a missing clause is skipped.
            for (SqlNode condition : new SqlNode[] { query.getWhere(), query.getHaving() }) {
                if (condition != null) {
                    visit(condition);
                }
            }
        } finally {
            StringUtil.setDefaultTableName(outer);
            this.query = outerQuery;
        }
    }

    /**
     * The table a column is qualified by: the table that the qualifier is the alias of in the
     * query being visited or a query it is nested in, else the qualifier (or null).
     */
    protected String getTableName(ColumnReference column) {
        String qualifier = column.getTableName();
        // Walks outward through the enclosing queries. It stops at a query with no FROM, and does
        // nothing for an unqualified column.
        for (ConnectionBase q = query; q != null && q.getFrom() != null && qualifier != null; q = q.getParent()) {
            FieldDescriptor table = q.getFieldDescriptor(qualifier);
            // Only a qualifier that equals the reference name (alias, else name), ignoring case,
            // resolves to the real table name.
            if (table != null && qualifier.equalsIgnoreCase(table.getReferenceName())) {
                return table.getTableName();
            }
        }
        return qualifier;
    }
}

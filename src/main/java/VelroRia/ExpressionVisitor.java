package VelroRia;

/**
 * Walks an expression tree, each node before its children. Visiting a query walks its WHERE
 * and HAVING conditions, with the query's table as the table of unqualified columns.
 */
public abstract class ExpressionVisitor {

    protected SqlNode visit(SqlNode node) throws Exception {
        for (SqlNode child : node.children()) {
            if (child != null) {
                visit(child);
            }
        }
        return node;
    }

    public void visitQuery(SelectQuery query) throws Exception {
        String outer = StringUtil.getDefaultTableName();
        StringUtil.setDefaultTableName(query.getTableName());
        try {
            for (SqlNode condition : new SqlNode[] { query.getWhere(), query.getHaving() }) {
                if (condition != null) {
                    visit(condition);
                }
            }
        } finally {
            StringUtil.setDefaultTableName(outer);
        }
    }
}

/*
 * Handles only ConnectionBase queries that have a FROM clause. It drops each INNER join whose ON
 * condition is a column-to-column equality when isUsed finds no other mention of the joined table.
 * isUsed first looks in the select list for a bare * or a table.* of that table, then walks the
 * remaining parts through refersTo, which recurses over children and into subqueries. The join's
 * own condition is left out of that walk, so the equality naming the table does not count as a
 * use.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes each INNER join on an equality of columns whose joined table the query uses nowhere
 * else: not in its select list (a bare * uses every table), conditions, grouping, ordering or
 * other joins.
 */
class JoinEliminator extends QueryRewriter {

    public JoinEliminator(QueryRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    public void eliminate(ExpressionQuery query, QueryContext context, VariableGenerator names) {
        if (!(query instanceof ConnectionBase) || query.getFrom() == null) {
            return;
        }
        ConnectionBase select = (ConnectionBase) query;
        // The loop runs over a copy of the joins because the FROM is replaced inside it. Each
        // removal puts in a copy of the current FROM without this join.
        for (JoinClause join : new ArrayList<>(select.getJoinConditions())) {
            String table = join.getTable().getReferenceName();
            // For example, SELECT a.x FROM a JOIN b ON a.id = b.id drops b, because b appears
            // nowhere else.
            if (join.getType() == JoinType.INNER && isEquality(join.getCondition()) && !isUsed(select, join, table)) {
                FieldDescriptor from = select.getFrom().copy();
                from.joins.remove(join);
                select.setFrom(from);
            }
        }
    }

    private static boolean isEquality(BooleanExpression condition) {
        return condition instanceof ComparisonExpression && ((ComparisonExpression) condition).getOperator() == ComparisonOperator.EQUAL
                && ((ComparisonExpression) condition).getLeft() instanceof ColumnReference
                && ((ComparisonExpression) condition).getRight() instanceof ColumnReference;
    }

    private static boolean isUsed(ConnectionBase select, JoinClause removed, String table) {
        for (Object item : select.getSelectList()) {
            // Only an unqualified * counts as using every table; a qualified star is matched by
            // name as a TableStarItem.
            if (item instanceof ColumnReference && ((ColumnReference) item).getTable() == null && ((ColumnReference) item).hasName("*")) {
                return true;
            }
            if (item instanceof TableStarItem && ((TableStarItem) item).getTable().getReferenceName().equalsIgnoreCase(table)) {
                return true;
            }
        }
        return refersTo(parts(select, removed), table);
    }

    /**
     * The select list, conditions, grouping, ordering and join conditions (but the removed one)
     * of a query.
     */
    private static List<SqlNode> parts(ConnectionBase select, JoinClause removed) {
        List<SqlNode> nodes = new ArrayList<>();
        for (Object item : select.getSelectList()) {
            nodes.add((SqlNode) item);
        }
        // WHERE and HAVING may be null, and refersTo answers false for a null node.
        nodes.add(select.getWhere());
        nodes.add(select.getHaving());
        for (Object item : select.getGroupBy()) {
            nodes.add((SqlNode) item);
        }
        for (OrderItem item : select.getOrderBy()) {
            nodes.add(item.getExpression());
        }
        for (JoinClause join : select.getJoinConditions()) {
            // removed is null when walking a subquery, so all of its join conditions are checked.
            if (join != removed) {
                nodes.add(join.getCondition());
            }
        }
        return nodes;
    }

    private static boolean refersTo(List<SqlNode> nodes, String table) {
        for (SqlNode node : nodes) {
            if (refersTo(node, table)) {
                return true;
            }
        }
        return false;
    }

    private static boolean refersTo(SqlNode node, String table) {
        if (node instanceof ColumnReference) {
            // Columns are matched by table name alone, ignoring case; a column without a table
            // name never matches.
            return table.equalsIgnoreCase(((ColumnReference) node).getTableName());
        }
        // Quantified predicates and scalar subqueries are unwrapped first, so their queries are
        // searched through parts like any other subquery.
        if (node instanceof QuantifiedPredicate) {
            node = ((QuantifiedPredicate) node).getSubquery();
        } else if (node instanceof ScalarSubquery) {
            node = ((ScalarSubquery) node).getExpression();
        }
        if (node instanceof SubqueryExpression) {
            return refersTo(parts(((SubqueryExpression) node).getQuery(), null), table);
        }
        return node != null && refersTo(node.children(), table);
    }
}

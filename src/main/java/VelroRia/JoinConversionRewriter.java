/*
 * Turns a correlated subquery held in the TableVisitContext into a DISTINCT derived table plus a
 * join condition, then hands the context to the parent rewriter. After ReferenceCollector runs,
 * context.tables is read as the outer tables. Each ANDed WHERE conjunct that equates an inner
 * column with an outer one becomes a select item, and the remaining conjuncts form the derived
 * table's WHERE. The rewrite's output is left in context.derived, context.condition and
 * context.probeColumn.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The second step: takes the subquery's correlations (inner column = outer column among its
 * ANDed conditions) out of it and makes the subquery a derived table, SELECT DISTINCT of the
 * inner columns (c0, c1...) under its other conditions, with the join condition
 * derived.cN = outer column. An uncorrelated subquery is left as it is.
 */
class JoinConversionRewriter extends QueryRewriter {

    public JoinConversionRewriter(QueryRewriter parent, List<Exception> errors) {
        super(parent, errors);
    }

    @Override
    public void rewrite(QueryBlock query, QueryScope scope, TableVisitContext context) {
        // Outer names are lower-cased so that isOuter, which also lower-cases, matches them
        // without regard to case.
        List<String> outer = new ArrayList<>();
        new ReferenceCollector(this, errors, scope, context).collect((SelectQuery) query);
        for (FieldDescriptor table : context.tables) {
            outer.add(table.getReferenceName().toLowerCase());
        }
        List<BooleanExpression> conditions = new ArrayList<>();
        ExistsRewriter.conjuncts(context.subquery.getWhere(), conditions);
        ExpressionList items = new ExpressionList();
        List<ColumnReference> outerColumns = new ArrayList<>();
        BooleanExpression rest = null;
        // For example, with o as the outer table, WHERE s.a = o.x AND s.b > 5 gives item s.a
        // aliased c0, outer column o.x, and rest s.b > 5.
        for (BooleanExpression condition : conditions) {
            ColumnReference[] pair = correlation(condition, outer);
            if (pair == null) {
                rest = rest == null ? condition : new LogicalExpression(rest, LogicalOperator.And, condition);
            } else {
                ColumnReference inner = new ColumnReference(pair[0].getTable(), pair[0].getName());
                inner.setAlias("c" + items.size());
                items.add(inner);
                outerColumns.add(pair[1]);
            }
        }
        // When no correlation is found the context is left untouched and the parent rewrite is not
        // called.
        if (items.isEmpty()) {
            return;
        }
        SelectQuery derived = new SelectQuery(query.getDatabases());
        // DISTINCT makes each outer row match at most one derived row, since the join equates
        // every selected column.
        derived.setDistinct(true);
        derived.setSelectList(items);
        derived.setFrom(context.subquery.getFrom());
        derived.setWhere(rest);
        String alias = scope.newAlias("exists");
        context.derived = FieldDescriptor.builder(derived).withAlias(alias).build();
        // The join's column references use a descriptor carrying only the alias, not the derived
        // query.
        FieldDescriptor table = FieldDescriptor.named(alias).build();
        BooleanExpression join = null;
        // Item i was aliased ci in the same order that outerColumns was filled, so derived.ci is
        // paired with outerColumns[i]; several pairs are ANDed together.
        for (int i = 0; i < outerColumns.size(); i++) {
            BooleanExpression equal = new ComparisonExpression(new ColumnReference(table, "c" + i), ComparisonOperator.EQUAL, outerColumns.get(i));
            join = join == null ? equal : new LogicalExpression(join, LogicalOperator.And, equal);
        }
        context.condition = join;
        // c0 always exists at this point, because items is not empty.
        context.probeColumn = "c0";
        super.rewrite(query, scope, context);
    }

    /**
     * The inner and the outer column of "inner = outer" (either way round), or null.
     */
    private static ColumnReference[] correlation(BooleanExpression condition, List<String> outer) {
        if (!(condition instanceof ComparisonExpression) || ((ComparisonExpression) condition).getOperator() != ComparisonOperator.EQUAL) {
            return null;
        }
        ExpressionArg left = ((ComparisonExpression) condition).getLeft();
        ExpressionArg right = ((ComparisonExpression) condition).getRight();
        if (!(left instanceof ColumnReference) || !(right instanceof ColumnReference)) {
            return null;
        }
        boolean leftOuter = isOuter((ColumnReference) left, outer);
        boolean rightOuter = isOuter((ColumnReference) right, outer);
        // A comparison with both sides outer, or both sides inner, is not a correlation; the
        // result always puts the inner column first.
        if (leftOuter == rightOuter) {
            return null;
        }
        return leftOuter ? new ColumnReference[] { (ColumnReference) right, (ColumnReference) left }
                : new ColumnReference[] { (ColumnReference) left, (ColumnReference) right };
    }

    private static boolean isOuter(ColumnReference column, List<String> outer) {
        // A column with no table name counts as inner.
        return column.getTableName() != null && outer.contains(column.getTableName().toLowerCase());
    }
}

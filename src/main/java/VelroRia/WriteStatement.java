package VelroRia;

/**
 * An INSERT, UPSERT or DELETE. INSERT and UPSERT have their columns (each with the value given
 * to it as its default) or a source query; DELETE has its WHERE condition and, for
 * "WHERE column IN (SELECT ...)", that SELECT as its select clause.
 */
public class WriteStatement extends ConnectionBase {

    private final StatementType type;
    private SelectQuery sourceQuery;

    public WriteStatement(StatementType type, DatabaseSet databases) {
        super(databases);
        this.type = type;
    }

    public StatementType getType() {
        return type;
    }

    public SelectQuery getSourceQuery() {
        return sourceQuery;
    }

    public void setSourceQuery(SelectQuery sourceQuery) {
        this.sourceQuery = sourceQuery;
    }

    /**
     * The SELECT of a DELETE's "WHERE column IN (SELECT ...)", or null.
     */
    public SelectQuery getSelectClause() {
        // Only when the WHERE itself is a ComparisonExpression with a subquery on its right; any
        // other WHERE, or none, answers null. The statement type is not checked.
        if (where instanceof ComparisonExpression && ((ComparisonExpression) where).getRight() instanceof SubqueryExpression) {
            return ((SubqueryExpression) ((ComparisonExpression) where).getRight()).getQuery();
        }
        return null;
    }

    public BooleanExpression getExpression() {
        return where;
    }

    @Override
    public String toSql() {
        // DELETE uses neither the columns nor the source query; with no WHERE it is just "DELETE
        // FROM" and the table.
        if (type == StatementType.DELETE) {
            return "DELETE FROM " + from + (where == null ? "" : " WHERE " + where);
        }
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Object item : selectList) {
            // Every item of selectList has to be a SelectItem, else this cast throws
            // ClassCastException.
            SelectItem column = (SelectItem) item;
            columns.append(columns.length() > 0 ? ", " : "").append(column);
            // Names and defaults are appended in the same order, so the column list and VALUES
            // line up one to one.
            values.append(values.length() > 0 ? ", " : "").append(column.getDefault());
        }
        // The type's text leads, e.g. "INSERT INTO t (a, b) VALUES (1, 2)"; with a source query,
        // its SQL takes the place of VALUES.
        return type + " INTO " + from + " (" + columns + ")"
                + (sourceQuery != null ? " " + sourceQuery.toSql() : " VALUES (" + values + ")");
    }
}

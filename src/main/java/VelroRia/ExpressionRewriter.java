/*
 * Copies a condition tree with every column of one table re-pointed at another table. It recurses
 * through AND/OR, comparisons, arithmetic and function arguments, and returns other node kinds as
 * the same objects. A column's table is its qualifier, or, for an unqualified column, the default
 * table's reference name. That name is matched case-insensitively against the replaced table's
 * reference name. join only forwards to JoinBuilder.
 */
package VelroRia;

/**
 * Rewrites expressions and table references.
 */
public class ExpressionRewriter {

    /**
     * A copy of the condition with the columns of the replaced table referring to its replacement;
     * the default table, when given, takes the unqualified columns too.
     */
    public static Expression replaceTable(Expression expression, FieldDescriptor defaultTable, TableReplacement replacement) {
        if (expression instanceof ColumnReference) {
            ColumnReference column = (ColumnReference) expression;
            // For example, with a replacement from alias "o", both "o.id" and a bare "id" (when
            // the default table is o) become columns of the replacement table; "c.id" comes back
            // as the same object.
            String table = column.getTable() == null ? (defaultTable == null ? null : defaultTable.getReferenceName())
                    : column.getTableName();
            if (table == null || !table.equalsIgnoreCase(replacement.getFrom().getReferenceName())) {
                return column;
            }
            ColumnReference replaced = new ColumnReference(replacement.getTo(), column.getName());
            // The new column keeps the alias the old one was selected under.
            replaced.setAlias(column.alias);
            return replaced;
        }
        if (expression instanceof LogicalExpression) {
            LogicalExpression e = (LogicalExpression) expression;
            return new LogicalExpression((ExpressionArg) replaceTable(e.getLeft(), defaultTable, replacement), e.getOperator(),
                    (ExpressionArg) replaceTable(e.getRight(), defaultTable, replacement));
        }
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression e = (ComparisonExpression) expression;
            return new ComparisonExpression((ExpressionArg) replaceTable(e.getLeft(), defaultTable, replacement), e.getOperator(),
                    (ExpressionArg) replaceTable(e.getRight(), defaultTable, replacement));
        }
        // This test must come before the FunctionCall test, because ExpressionColumn is a
        // FunctionCall: the generic branch would rebuild it as a plain "expr" call and lose the
        // infix rendering. Argument 0 is the operator literal and is carried over as text.
        if (expression instanceof ExpressionColumn) {
            ExpressionList<Expression> arguments = ((ExpressionColumn) expression).getArguments();
            return new ExpressionColumn(((Literal) arguments.get(0)).getText(), (ExpressionArg) replaceTable(arguments.get(1), defaultTable, replacement),
                    (ExpressionArg) replaceTable(arguments.get(2), defaultTable, replacement));
        }
        if (expression instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) expression;
            ExpressionList<Expression> arguments = new ExpressionList<Expression>();
            for (Expression argument : call.getArguments()) {
                arguments.add(replaceTable(argument, defaultTable, replacement));
            }
            // The copy carries over name, alias, qualifier and DISTINCT, so only the arguments
            // differ.
            FunctionCall copy = new FunctionCall(call.getName(), call.alias, arguments, call.hasAlias(), call.getQualifier());
            copy.setDistinct(call.isDistinct());
            return copy;
        }
        // Literals and any other node kinds are returned as the same object, not copied.
        return expression;
    }

    /**
     * The outer reference with the nested one joined to it; a lateral join is written as a plain one.
     */
    public static FieldDescriptor join(FieldDescriptor outer, FieldDescriptor nested, JoinType type, boolean natural,
            boolean lateral, BooleanExpression condition) {
        return JoinBuilder.join(outer, nested, type, condition, null, natural);
    }
}

/*
 * Rewrites bottom-up with copy-on-write. Each branch transforms its children first and builds a
 * new node only when some child came back as a different object, so callers can compare identity
 * to learn whether anything changed. Column references are the leaves the resolver may replace.
 * transformAll does the list work for call and arithmetic arguments. The context is passed down
 * the recursion unchanged.
 */
package VelroRia;

/**
 * Rebuilds an expression (calls, arithmetic, comparisons and their AND, OR and NOT) with the
 * symbols a {@link SymbolResolver} resolves replaced by their values; an expression with nothing
 * to replace comes back as the same object. The replacement keeps the alias of what it replaces.
 */
public class ExpressionTransformer {

    public static Expression transform(Expression expression, QueryContext context, SymbolResolver resolver) {
        if (expression instanceof ColumnReference) {
            Literal value = resolver.resolve((ColumnReference) expression);
            if (value == null) {
                return expression;
            }
            // The resolver's own literal object takes the column's alias; it is not copied here.
            value.setAlias(((ColumnReference) expression).getAlias());
            return value;
        }
        // ExpressionColumn is left out here so that the next branch rebuilds it as arithmetic
        // rather than as a plain call.
        if (expression instanceof FunctionCall && !(expression instanceof ExpressionColumn)) {
            FunctionCall call = (FunctionCall) expression;
            ExpressionList<Expression> arguments = transformAll(call.getArguments(), context, resolver);
            if (arguments == call.getArguments()) {
                return call;
            }
            FunctionCall copy = new FunctionCall(call.getName(), call.alias, arguments, call.hasAlias(), call.getQualifier());
            copy.setDistinct(call.isDistinct());
            return copy;
        }
        if (expression instanceof ExpressionColumn) {
            // Index 0 is the operator literal, which transform never changes; indexes 1 and 2 are
            // the operands.
            ExpressionList<Expression> a = ((ExpressionColumn) expression).getArguments();
            ExpressionList<Expression> arguments = transformAll(a, context, resolver);
            if (arguments == a) {
                return expression;
            }
            ExpressionColumn result = new ExpressionColumn(((Literal) a.get(0)).getText(),
                    (ExpressionArg) arguments.get(1), (ExpressionArg) arguments.get(2));
            result.setAlias(expression.alias);
            return result;
        }
        if (expression instanceof ComparisonExpression || expression instanceof LogicalExpression) {
            // Both node types are expected to give their left and right operands as their first
            // two children.
            java.util.List<SqlNode> operands = expression.children();
            ExpressionArg left = (ExpressionArg) operands.get(0);
            ExpressionArg right = (ExpressionArg) operands.get(1);
            ExpressionArg newLeft = (ExpressionArg) transform(left, context, resolver);
            ExpressionArg newRight = (ExpressionArg) transform(right, context, resolver);
            // When neither side changed, the original node is returned, so its identity still
            // reports no change to callers.
            if (newLeft == left && newRight == right) {
                return expression;
            }
            BooleanExpression result = expression instanceof ComparisonExpression
                    ? new ComparisonExpression(newLeft, ((ComparisonExpression) expression).getOperator(), newRight)
                    : new LogicalExpression(newLeft, ((LogicalExpression) expression).getOperator(), newRight);
            result.setAlias(expression.alias);
            return result;
        }
        return expression;
    }

    /**
     * The input list is returned unless an item changes. The first change clones the list, and
     * later changes write into that clone. For example, for [a, b, c] where only b resolves, the
     * result is a new list [a, b', c] and the original still holds b. Null items stay null.
     */
    private static ExpressionList<Expression> transformAll(ExpressionList<Expression> list, QueryContext context,
            SymbolResolver resolver) {
        ExpressionList<Expression> result = list;
        for (int i = 0; i < list.size(); i++) {
            Expression item = list.get(i);
            Expression replaced = item == null ? null : transform(item, context, resolver);
            if (replaced != item) {
                if (result == list) {
                    result = list.clone();
                }
                result.set(i, replaced);
            }
        }
        return result;
    }
}

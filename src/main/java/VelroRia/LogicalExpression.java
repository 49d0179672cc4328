/*
 * Holds a boolean combination of operands as a SQL tree node, lists both operands as its children
 * and renders itself fully parenthesized.
 */
package VelroRia;

/**
 * Two conditions joined by AND or OR, or one negated by NOT (its left operand is then null).
 */
public class LogicalExpression extends BooleanExpression {

    private final ExpressionArg left;
    private final LogicalOperator operator;
    private final ExpressionArg right;

    public LogicalExpression(ExpressionArg left, LogicalOperator operator, ExpressionArg right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public ExpressionArg getLeft() {
        return left;
    }

    public LogicalOperator getOperator() {
        return operator;
    }

    public ExpressionArg getRight() {
        return right;
    }

    @Override
    public java.util.List<SqlNode> children() {
        // For NOT the first entry of the list is the null left operand.
        return java.util.Arrays.asList(left, right);
    }

    @Override
    public String toString() {
        // Operator names are upper-cased: And renders as (a AND b), while Not renders as NOT (b)
        // and ignores the left operand.
        return operator == LogicalOperator.Not ? "NOT (" + right + ")"
                : "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
    }
}

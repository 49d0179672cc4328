/*
 * Wraps one expression so it can stand where a condition is expected, and prints as that
 * expression alone.
 */
package VelroRia;

/**
 * An expression that stands as a condition by itself, as "WHERE flag".
 */
public class ProjectionItem extends BooleanExpression {

    private final ExpressionArg expression;

    public ProjectionItem(ExpressionArg expression) {
        this.expression = expression;
    }

    public ExpressionArg getExpression() {
        return expression;
    }

    /**
     * Returns the same expression as getExpression; both accessors give the one operand.
     */
    public ExpressionArg getOperand() {
        return expression;
    }

    @Override
    public java.util.List<SqlNode> children() {
        return java.util.Collections.singletonList(expression);
    }

    @Override
    public String toString() {
        return expression.toString();
    }
}

package VelroRia;

/**
 * Holds an expression that a plan refers to.
 */
public class ExpressionHolder {

    /**
     * Fixed at construction; null is not rejected.
     */
    private final Expression expression;

    public ExpressionHolder(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }
}

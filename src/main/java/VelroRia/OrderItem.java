/*
 * Holds one ORDER BY key, an expression with its direction, and prints it back as SQL text.
 */
package VelroRia;

/**
 * An ORDER BY item: an expression and its direction.
 */
public class OrderItem extends Expression {

    private final ExpressionArg expression;
    private final SortDirection direction;

    public OrderItem(ExpressionArg expression, SortDirection direction) {
        this.expression = expression;
        this.direction = direction;
    }

    public ExpressionArg getExpression() {
        return expression;
    }

    public SortDirection getDirection() {
        return direction;
    }

    /**
     * Only a descending direction adds " DESC"; any other direction prints the expression alone,
     * leaving ascending implied.
     */
    @Override
    public String toString() {
        return expression + (direction == SortDirection.Desc ? " DESC" : "");
    }
}

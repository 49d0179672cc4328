package VelroRia;

/**
 * A comparison: left, operator, right. The right side of IN is a {@link ParameterValue} list or
 * a {@link SubqueryExpression}; the right side of IS is NULL.
 */
public class ComparisonExpression extends BooleanExpression {

    private final ExpressionArg left;
    private final ComparisonOperator operator;
    private final ExpressionArg right;

    public ComparisonExpression(ExpressionArg left, ComparisonOperator operator, ExpressionArg right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public ExpressionArg getLeft() {
        return left;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public ExpressionArg getRight() {
        return right;
    }

    @Override
    public java.util.List<SqlNode> children() {
        // Left then right; ConfigParser.findValue searches them in this order.
        return java.util.Arrays.asList(left, right);
    }

    @Override
    public String toString() {
        // Each side prints through its own toString, so an IN list or a subquery prints as its
        // class writes it.
        return left + " " + operator.toSql() + " " + right;
    }
}

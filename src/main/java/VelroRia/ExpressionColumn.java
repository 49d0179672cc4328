package VelroRia;

/**
 * Arithmetic: the function "expr", whose arguments are the operator (a literal), the left and
 * the right operand.
 */
public class ExpressionColumn extends FunctionCall {

    public ExpressionColumn(String operator, ExpressionArg left, ExpressionArg right) {
        // Rewriters and toString read the arguments by index: 0 the operator, 1 left, 2 right.
        super("expr", null, arguments(operator, left, right));
    }

    private static ExpressionList arguments(String operator, ExpressionArg left, ExpressionArg right) {
        ExpressionList<Expression> arguments = new ExpressionList<Expression>();
        arguments.add(new Literal(LiteralType.STRING, operator));
        arguments.add(left);
        arguments.add(right);
        return arguments;
    }

    @Override
    public String toString() {
        ExpressionList<Expression> a = getArguments();
        // For operator "+", left a and right b this gives "(a + b)". The cast needs argument 0 to
        // stay a Literal.
        return "(" + a.get(1) + " " + ((Literal) a.get(0)).getText() + " " + a.get(2) + ")";
    }
}

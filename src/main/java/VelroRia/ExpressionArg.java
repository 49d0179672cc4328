package VelroRia;

/**
 * An {@link Expression} as an argument of another: an operand, a limit, a group item.
 */
public abstract class ExpressionArg extends Expression {
}

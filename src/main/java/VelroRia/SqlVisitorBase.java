package VelroRia;

/**
 * The base of the translators that walk SQL expressions.
 */
public abstract class SqlVisitorBase extends ExpressionVisitor {
}

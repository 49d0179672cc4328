package VelroRia;

/**
 * Marks a select item as a unsupported select expression, which the pushdown deciders keep on the client.
 */
public interface UnsupportedSelectExpression {
}

package VelroRia;

/**
 * AND, OR, and NOT (which has only a right operand).
 */
public enum LogicalOperator {
    /**
     * LogicalExpression prints these names upper-cased, so And prints as AND.
     */
    And,
    Or,
    Not
}

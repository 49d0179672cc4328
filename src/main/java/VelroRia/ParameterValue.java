/*
 * Holds the value list on the right of IN and prints it as a parenthesised, comma-separated list.
 */
package VelroRia;

/**
 * A list of values, as the right side of IN.
 */
public class ParameterValue extends SelectItem {

    private final Expression[] values;

    public ParameterValue(Expression[] values) {
        this.values = values;
    }

    public Expression[] getValues() {
        return values;
    }

    /**
     * The fixed-size list is backed by the values array, so the children are the same objects in
     * the same order.
     */
    @Override
    public java.util.List<SqlNode> children() {
        return java.util.Arrays.asList((SqlNode[]) values);
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            sql.append(i > 0 ? ", " : "").append(values[i]);
        }
        return sql.append(')').toString();
    }
}

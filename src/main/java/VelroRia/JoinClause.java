/*
 * Holds one join as given to the constructor, with fields fixed from then on, and renders it back
 * to SQL text.
 */
package VelroRia;

import java.util.List;

/**
 * A join of a table: its kind, the table joined, and its ON condition, USING columns or NATURAL.
 */
public class JoinClause extends Expression {

    private final FieldDescriptor table;
    private final JoinType type;
    private final BooleanExpression condition;
    private final List<String> using;
    private final boolean natural;

    public JoinClause(FieldDescriptor table, JoinType type, BooleanExpression condition, List<String> using, boolean natural) {
        this.table = table;
        this.type = type;
        this.condition = condition;
        this.using = using;
        this.natural = natural;
    }

    public FieldDescriptor getTable() {
        return table;
    }

    public JoinType getType() {
        return type;
    }

    public BooleanExpression getCondition() {
        return condition;
    }

    public List<String> getUsing() {
        return using;
    }

    public boolean isNatural() {
        return natural;
    }

    @Override
    public String toString() {
        // ON takes precedence over USING when both are set; with neither, nothing follows the
        // table. For example, type LEFT with condition c renders as LEFT JOIN, then the table,
        // then ON c, and a natural join adds the NATURAL prefix.
        return (natural ? "NATURAL " : "") + type + " JOIN " + table
                + (condition != null ? " ON " + condition : using != null ? " USING (" + String.join(", ", using) + ")" : "");
    }
}

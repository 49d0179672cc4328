package VelroRia;

import java.util.List;

/**
 * Joins a table to a table reference.
 */
public class JoinBuilder {

    /**
     * A copy of the left reference with the right table joined to it last.
     */
    public static FieldDescriptor join(FieldDescriptor left, FieldDescriptor right, JoinType type,
            BooleanExpression condition, List<String> using, boolean natural) {
        FieldDescriptor joined = left.copy();
        // The join goes on the copy, not on left, after the joins the copy already has.
        joined.joins.add(new JoinClause(right, type, condition, using, natural));
        return joined;
    }
}

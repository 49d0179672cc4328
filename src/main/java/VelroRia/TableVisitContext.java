package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * What a visit of a query's tables collects: the table references it meets, and for an EXISTS
 * being turned into a join, the predicate, its subquery, the derived table and the join condition.
 */
public class TableVisitContext {

    public final List<FieldDescriptor> tables = new ArrayList<>();
    BooleanExpression predicate;
    boolean negated;
    SelectQuery subquery;
    /**
     * Null means there is no EXISTS to unnest; UnnestingRewriter then does nothing.
     */
    FieldDescriptor derived;
    BooleanExpression condition;
    String probeColumn;
}

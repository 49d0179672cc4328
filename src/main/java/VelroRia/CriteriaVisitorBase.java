/*
 * Base for visitors that act on a query only when the subclass accepts it: run calls accepts and
 * then visit. The kind, rule context and caller's exceptions list are kept for subclasses. matches
 * gives subclasses a test for a negation anywhere in the WHERE tree.
 */
package VelroRia;

import java.util.List;

/**
 * A visitor of a query's criteria: it runs on a query it accepts, recording errors.
 */
public abstract class CriteriaVisitorBase {

    protected final VisitorKind kind;
    protected final RuleContext context;
    protected final List<Exception> exceptions;

    protected CriteriaVisitorBase(VisitorKind kind, RuleContext context, List<Exception> exceptions) {
        this.kind = kind;
        this.context = context;
        this.exceptions = exceptions;
    }

    public abstract void visit(QueryObject query, VisitorState state);

    protected abstract boolean accepts(QueryObject query);

    /**
     * Whether the query's WHERE has a NOT (NOT, NOT IN or NOT LIKE).
     */
    protected boolean matches(QueryObject query) {
        return hasNot(query.getWhere());
    }

    private static boolean hasNot(SqlNode node) {
        // Depth-first search that tests the node itself before its children. A null node, such as
        // an absent WHERE, fails both instanceof checks and gives false. Otherwise children are
        // searched until one holds a NOT.
        if (node instanceof LogicalExpression && ((LogicalExpression) node).getOperator() == LogicalOperator.Not
                || node instanceof ComparisonExpression && (((ComparisonExpression) node).getOperator() == ComparisonOperator.NOT_IN
                        || ((ComparisonExpression) node).getOperator() == ComparisonOperator.NOT_LIKE)) {
            return true;
        }
        if (node != null) {
            for (SqlNode child : node.children()) {
                if (hasNot(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void run(QueryObject query, VisitorState state) {
        if (accepts(query)) {
            visit(query, state);
        }
    }
}

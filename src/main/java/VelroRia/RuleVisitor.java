package VelroRia;

import java.util.List;

/**
 * A rule of the optimizer: it runs on a query it accepts.
 */
public abstract class RuleVisitor {

    protected final RuleKind kind;
    protected final QueryContext context;
    protected final List<Exception> errors;

    protected RuleVisitor(RuleKind kind, QueryContext context, List<Exception> errors) {
        this.kind = kind;
        this.context = context;
        this.errors = errors;
    }

    public abstract void apply(Connection3 query, VariableGenerator names);

    protected abstract boolean accepts(Connection3 query);

    /**
     * Whether the query joins a table with an INNER join.
     */
    protected boolean isCandidate(Connection3 query) {
        // Only a ConnectionBase has join conditions here; any other query is never a candidate.
        if (!(query instanceof ConnectionBase)) {
            return false;
        }
        for (JoinClause join : ((ConnectionBase) query).getJoinConditions()) {
            // One INNER join is enough, whatever the other joins are.
            if (join.getType() == JoinType.INNER) {
                return true;
            }
        }
        return false;
    }

    public void run(Connection3 query, VariableGenerator names) {
        // apply runs only on an accepted query; calling apply directly skips the check.
        if (accepts(query)) {
            apply(query, names);
        }
    }
}

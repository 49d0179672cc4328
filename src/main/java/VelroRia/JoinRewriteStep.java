package VelroRia;

import java.util.List;

/**
 * A step of the join rewrites: it runs on a query when it applies to it.
 */
public abstract class JoinRewriteStep {

    protected final RewriteKind kind;
    protected final QueryScope scope;
    protected final List<Exception> errors;

    protected JoinRewriteStep(RewriteKind kind, QueryScope scope, List<Exception> errors) {
        this.kind = kind;
        this.scope = scope;
        this.errors = errors;
    }

    public abstract void apply(QueryObject query, TableVisitContext context);

    protected abstract boolean isApplicable(QueryObject query);

    /**
     * Checks isApplicable first; calling apply directly skips that check.
     */
    public void run(QueryObject query, TableVisitContext context) {
        if (isApplicable(query)) {
            apply(query, context);
        }
    }
}

package VelroRia;

import java.util.List;

/**
 * A rewrite of queries. It carries the error list and the rewrite it hands on to (its parent);
 * each hook that a rewrite does not override hands the query on to the parent as it is.
 */
public abstract class QueryRewriter {

    protected final QueryRewriter parent;
    protected final List<Exception> errors;

    protected QueryRewriter(QueryRewriter parent, List<Exception> errors) {
        // A null parent ends the chain, and a hook then does nothing. The error list is shared
        // along the chain.
        this.parent = parent;
        this.errors = errors;
    }

    public void process(QueryObject query, QueryScope scope, TableVisitContext context) throws Exception {
        if (parent != null) {
            parent.process(query, scope, context);
        }
    }

    public void rewrite(Connection3 query, QueryContext context, VariableGenerator names) throws Exception {
        if (parent != null) {
            parent.rewrite(query, context, names);
        }
    }

    public void rewriteNode(Connection3 query, QueryContext context, Scope scope) throws Exception {
        if (parent != null) {
            parent.rewriteNode(query, context, scope);
        }
    }

    /**
     * Unlike the other hooks, this one declares no checked exception.
     */
    public void rewrite(QueryBlock query, QueryScope scope, TableVisitContext context) {
        if (parent != null) {
            parent.rewrite(query, scope, context);
        }
    }
}

/*
 * Collects the subqueries one level down in a query: those in select items, the FROM table and
 * each joined table, and WHERE and HAVING. It then passes each one to the rewriter with the shared
 * context and scope. An exception from one rewrite is added to the caller's errors list and the
 * rest still run, so callers check that list afterwards.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each subquery of a query (in its select list, FROM clause and conditions) to a rewrite,
 * recording the errors the rewrite throws.
 */
class SubqueryVisitor {

    private final QueryRewriter rewriter;
    /**
     * The caller owns this list, and the visitor only appends to it.
     */
    private final List<Exception> errors;
    private final QueryContext context;
    private final Scope scope;

    public SubqueryVisitor(QueryRewriter rewriter, List<Exception> errors, QueryContext context, Scope scope) {
        this.rewriter = rewriter;
        this.errors = errors;
        this.context = context;
        this.scope = scope;
    }

    public void visit(ConnectionBase query) {
        List<QueryObject> subqueries = new ArrayList<>();
        // Each select item is cast to SqlNode, so any other item type throws here before any
        // rewrite runs.
        for (Object item : query.getSelectList()) {
            collect((SqlNode) item, subqueries);
        }
        FieldDescriptor from = query.getFrom();
        if (from != null) {
            if (from.getQuery() != null) {
                subqueries.add(from.getQuery());
            }
            for (JoinClause join : from.getJoins()) {
                if (join.getTable().getQuery() != null) {
                    subqueries.add(join.getTable().getQuery());
                }
            }
        }
        collect(query.getWhere(), subqueries);
        collect(query.getHaving(), subqueries);
        for (QueryObject subquery : subqueries) {
            try {
                // A failed cast to Connection3 is also caught and recorded like any rewrite error.
                rewriter.rewriteNode((Connection3) subquery, context, scope);
            } catch (Exception e) {
                errors.add(e);
            }
        }
    }

    private static void collect(SqlNode node, List<QueryObject> subqueries) {
        // Collection stops at a subquery node and leaves any queries nested inside it to the
        // rewriter.
        if (node instanceof ScalarSubquery) {
            subqueries.add(((ScalarSubquery) node).getExpression().getQuery());
        } else if (node instanceof SubqueryExpression) {
            subqueries.add(((SubqueryExpression) node).getQuery());
        } else if (node instanceof QuantifiedPredicate) {
            subqueries.add(((QuantifiedPredicate) node).getSubquery().getQuery());
        } else if (node != null) {
            for (SqlNode child : node.children()) {
                collect(child, subqueries);
            }
        }
    }
}

package VelroRia;

import java.util.List;

/**
 * Collects the table references of a query's FROM clause (the main table, then each joined one)
 * into the visit context.
 */
class ReferenceCollector extends QueryRewriter {

    private final TableVisitContext context;

    public ReferenceCollector(QueryRewriter parent, List<Exception> errors, QueryScope scope, TableVisitContext context) {
        super(parent, errors);
        this.context = context;
    }

    public void collect(SelectQuery query) {
        FieldDescriptor from = query.getFrom();
        // Without a FROM clause or a context, nothing is collected.
        if (from != null && context != null) {
            // The main table goes first, then each joined table in join order. Duplicates are not
            // filtered out.
            context.tables.add(from);
            for (JoinClause join : from.getJoins()) {
                context.tables.add(join.getTable());
            }
        }
    }
}

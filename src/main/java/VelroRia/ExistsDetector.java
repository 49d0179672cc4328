/*
 * Walks the WHERE tree depth first and records whether a QuantifiedPredicate appears at any depth.
 * isFound answers for the last visit, and false before any.
 */
package VelroRia;

/**
 * Finds an EXISTS predicate in a query's WHERE condition.
 */
class ExistsDetector {

    private boolean found;

    public void visit(QueryObject query) throws Exception {
        found = find(query.getWhere());
    }

    private static boolean find(SqlNode node) {
        if (node instanceof QuantifiedPredicate) {
            return true;
        }
        if (node != null) {
            for (SqlNode child : node.children()) {
                if (find(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFound() {
        return found;
    }
}

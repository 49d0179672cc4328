package VelroRia;

/**
 * Visits the statements of a query.
 */
public interface Visitor {

    void visit(QueryObject statement) throws Exception;
}

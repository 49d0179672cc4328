/*
 * Holds a left query, an optional right query and the set operator between them, and renders them
 * as one SQL statement followed by this node's own tail. The select list comes from the left side
 * alone. Visiting reaches this node first, then the left side, then the right side when there is
 * one.
 */
package VelroRia;

/**
 * Two queries joined by a set operation.
 */
public abstract class EnclosingExpression extends QuerySpecification {

    protected Connection3 left;
    protected Connection3 right;
    protected SetOperator operator = SetOperator.UNION;

    protected EnclosingExpression(Connection3 left, DatabaseSet databases) {
        super(databases);
        this.left = left;
    }

    public Connection3 getLeft() {
        return left;
    }

    public Connection3 getRight() {
        return right;
    }

    public SetOperator getOperator() {
        return operator;
    }

    public void setOperator(SetOperator operator) {
        this.operator = operator;
    }

    @Override
    public ExpressionList<SelectItem> getSelectList() {
        return left.getSelectList();
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visit(this);
        left.accept(v);
        if (right != null) {
            right.accept(v);
        }
    }

    @Override
    public String toSql() {
        // Underscores in the operator's name become spaces in the SQL. With no right side, only
        // the left SQL and the tail appear.
        return sideSql(left) + (right == null ? "" : " " + operator.name().replace('_', ' ') + " " + sideSql(right)) + tailSql();
    }

    /**
     * A side's SQL, in brackets when it has its own ORDER BY, LIMIT or OFFSET.
     */
    private static String sideSql(Connection3 side) {
        // Only a QuerySpecification side can report a tail, so a side of any other kind is never
        // put in brackets.
        boolean tail = side instanceof QuerySpecification && !((QuerySpecification) side).tailSql().isEmpty();
        return tail ? "(" + side.toSql() + ")" : side.toSql();
    }
}

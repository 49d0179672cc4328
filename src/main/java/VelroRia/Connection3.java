package VelroRia;

/**
 * A statement made of expressions (a query, not a network connection): its expressions are its
 * select list.
 */
public abstract class Connection3 extends QueryObject {

    protected Connection3(DatabaseSet databases) {
        super(databases);
    }

    /**
     * The expressions and the select list are the same list; setting one replaces the other.
     */
    public ExpressionList getExpressions() {
        return getSelectList();
    }

    public void setExpressions(ExpressionList expressions) {
        setSelectList(expressions);
    }

    protected void copyFrom(Connection3 other) {
        super.copyFrom(other);
    }
}

/*
 * Subclasses read these parts directly as protected fields, and accept is the hook for visitors.
 * clone gives a field-by-field copy, while copyFrom overwrites this statement's parts with
 * another's and takes the select list through its own clone().
 */
package VelroRia;

/**
 * A parsed statement: the databases its tables are in, its table reference, its select list (or
 * columns) and its WHERE condition, as far as it has them.
 */
public abstract class QueryObject implements Cloneable {

    protected DatabaseSet databases;
    protected FieldDescriptor from;
    protected ExpressionList<SelectItem> selectList = new ExpressionList<SelectItem>();
    protected BooleanExpression where;

    protected QueryObject(DatabaseSet databases) {
        this.databases = databases;
    }

    public abstract void accept(Visitor v) throws Exception;

    @Override
    public Object clone() {
        try {
            // Object.clone copies fields by reference, so a clone shares its databases, table
            // reference, select list and WHERE with its source.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void copyFrom(QueryObject other) {
        this.databases = other.databases;
        this.from = other.from;
        // Only the select list goes through clone(); from and where end up as the same objects in
        // both statements.
        this.selectList = other.selectList.clone();
        this.where = other.where;
    }

    public DatabaseSet getDatabases() {
        return databases;
    }

    public FieldDescriptor getFrom() {
        return from;
    }

    public void setFrom(FieldDescriptor from) {
        this.from = from;
    }

    public ExpressionList<SelectItem> getSelectList() {
        return selectList;
    }

    @SuppressWarnings("unchecked")
    public void setSelectList(ExpressionList selectList) {
        this.selectList = selectList;
    }

    /**
     * The same list as getSelectList, not a copy.
     */
    public ExpressionList<SelectItem> getColumns() {
        return selectList;
    }

    public BooleanExpression getWhere() {
        return where;
    }

    public void setWhere(BooleanExpression where) {
        this.where = where;
    }

    /**
     * The statement as SQL.
     */
    public String toSql() {
        // Answers only the simple class name unless a subclass overrides it; getSql goes through
        // here.
        return getClass().getSimpleName();
    }

    public String getSql() {
        return toSql();
    }
}

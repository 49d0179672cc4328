package VelroRia;

/**
 * An expression of a statement, with the alias it is selected under, if any. Its text is its SQL.
 */
public abstract class Expression extends SqlNode {

    /**
     * Null means no alias, which is what hasAlias tests.
     */
    protected String alias;

    public String getAlias() {
        return alias;
    }

    public boolean hasAlias() {
        return alias != null;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The expression's value as a literal: its SQL text, for an expression that is no literal.
     */
    public LiteralValue getValueHolder() {
        // Always a STRING literal, so even a numeric expression comes back as its text.
        return new LiteralValue(LiteralType.STRING, toString());
    }
}

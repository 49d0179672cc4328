package VelroRia;

/**
 * A reference to an item of the select list by its alias.
 */
public class AliasExpression extends SelectItem {

    private final SelectItem aliased;

    public AliasExpression(String alias, SelectItem aliased) {
        this.alias = alias;
        this.aliased = aliased;
    }

    /**
     * getExpression and getAliasedExpression answer the same item.
     */
    public SelectItem getExpression() {
        return aliased;
    }

    public SelectItem getAliasedExpression() {
        return aliased;
    }

    @Override
    public String toString() {
        // Prints the alias, quoted, not the expression it stands for.
        return SqlTokenizer.quote(alias);
    }
}

package VelroRia;

/**
 * An expression as an item of a select list or of an INSERT's columns. An inserted column has
 * the value it is given as its default.
 */
public abstract class SelectItem extends CallableExpression {

    protected Literal defaultValue;

    public Literal getDefault() {
        return defaultValue;
    }

    public void setDefault(Literal value) {
        this.defaultValue = value;
    }

    /**
     * The name it is selected under: its alias, else its name.
     */
    @Override
    public String getAlias() {
        // Any alias that is set, even empty text, wins; only null falls back to the name.
        return alias != null ? alias : getName();
    }
}

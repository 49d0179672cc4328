package VelroRia;

/**
 * A literal value in a query.
 */
public class Literal {

    private final LiteralValue value;

    public Literal(LiteralValue value) {
        this.value = value;
    }

    public Literal(LiteralType type, String text) {
        this(new LiteralValue(type, text));
    }

    public LiteralValue getValue() {
        return value;
    }
}

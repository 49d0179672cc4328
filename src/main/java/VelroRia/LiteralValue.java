package VelroRia;

/**
 * A literal's type and its text as written.
 */
public class LiteralValue {

    private final LiteralType type;
    private final String text;

    public LiteralValue(LiteralType type, String text) {
        this.type = type;
        this.text = text;
    }

    public LiteralType getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}

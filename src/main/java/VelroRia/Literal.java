/*
 * Wraps a LiteralValue as a select item and renders it as SQL text; asText and toString give the
 * same rendering, while getName and getText give the raw text as written.
 */
package VelroRia;

/**
 * A literal value in a query.
 */
public class Literal extends SelectItem {

    private final LiteralValue value;

    public Literal(LiteralValue value) {
        this.value = value;
    }

    public Literal(LiteralType type, String text) {
        this(new LiteralValue(type, text));
    }

    /**
     * The text is null, so getName and getText return null while asText gives NULL.
     */
    public static Literal nullValue() {
        return new Literal(LiteralType.NULL, null);
    }

    public LiteralValue getValue() {
        return value;
    }

    public LiteralValue getValueHolder() {
        return value;
    }

    public LiteralValue getLiteral() {
        return value;
    }

    public String getText() {
        return value.getText();
    }

    /**
     * The literal as SQL: strings and dates quoted, NULL as NULL.
     */
    public String asText() {
        switch (value.getType()) {
        case NULL:
            return "NULL";
        case STRING:
        case DATETIME:
            // Single quotes inside are doubled so the text stays one SQL string: O'Brien becomes
            // 'O''Brien'.
            return "'" + value.getText().replace("'", "''") + "'";
        default:
            return value.getText();
        }
    }

    @Override
    public String getName() {
        return value.getText();
    }

    @Override
    public String toString() {
        return asText();
    }
}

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

    /**
     * The value: a Long or Double for a number, a Boolean, null for NULL, else the text.
     */
    public Object getRawValue() {
        switch (type) {
        case NULL:
            return null;
        case BOOLEAN:
            // Any text other than "true", in any case, gives false.
            return Boolean.valueOf(text);
        case NUMBER:
            // Only an optional minus followed by digits gives a Long; 1.5 or 1e3 give a Double.
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
        default:
            return text;
        }
    }

    public String asString(String defaultValue) {
        return text == null ? defaultValue : text;
    }
}

package VelroRia;

/**
 * The text of a path, as a {@link TextBuffer}.
 */
class PathTokens extends TextBuffer {

    public void setValue(String value) {
        setText(value);
    }

    public String getValue() {
        return getText();
    }

    public boolean startsWith(String prefix) {
        return getText().startsWith(prefix);
    }

    /**
     * Whether the path holds the token anywhere, as "/" in a/b.
     */
    public boolean startsWithToken(String token) {
        // This matches the token anywhere in the path, not only at the start.
        return getText().contains(token);
    }
}

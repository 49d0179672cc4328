package VelroRia;

/**
 * A {@link ByteStringBuilder} used as a text buffer.
 */
public class TextBuffer extends ByteStringBuilder {

    public void setText(String text) {
        assignString(text);
    }

    public void setBytes(byte[] bytes) {
        assignBytes(bytes);
    }

    public int length() {
        return getLength();
    }

    /**
     * A length past the end keeps the whole text; a negative length makes substring throw.
     */
    public void assign(String text, int length) {
        assignString(text.substring(0, Math.min(length, text.length())));
    }

    public void append(String text) {
        appendString(text);
    }

    /**
     * The target is replaced literally, not as a regex, at every occurrence.
     */
    public void replaceAll(String target, String replacement) {
        assignString(getText().replace(target, replacement));
    }

    /**
     * This replaces every occurrence, just as replaceAll does.
     */
    public void replace(String target, String replacement) {
        replaceAll(target, replacement);
    }

    /**
     * Whether the text is the given text, in any case.
     */
    public boolean matches(String text) {
        return getText().equalsIgnoreCase(text);
    }

    /**
     * This removes leading and trailing characters up to U+0020, as String.trim does.
     */
    public void trim() {
        assignString(getText().trim());
    }
}

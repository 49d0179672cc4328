package VelroRia;

/**
 * A token: of a token stream (the {@link ProtocolEvent} a {@link Handler} is handed), or of SQL
 * text (see {@link SqlTokenizer} for its types), with its text (unquoted) and position.
 */
public class Token extends ProtocolEvent {

    public final String text;
    public final int position;

    /**
     * A token made this way has position 0.
     */
    public Token(int type, String text) {
        this(type, text, 0);
    }

    public Token(int type, String text, int position) {
        super(type, text);
        this.text = text;
        this.position = position;
    }

    /**
     * Whether it is the keyword or symbol given, in any case.
     */
    public boolean is(String keyword) {
        // Tokens of other types never match, even when their text is the same.
        return (getType() == SqlTokenizer.WORD || getType() == SqlTokenizer.SYMBOL) && text.equalsIgnoreCase(keyword);
    }

    /**
     * Whether it is no token: text that can't be read, or the end of it.
     */
    public boolean isInvalid() {
        // This is also true at END, so a loop reading until isInvalid stops at the end as well as
        // at bad text.
        return getType() == SqlTokenizer.INVALID || getType() == SqlTokenizer.END;
    }
}

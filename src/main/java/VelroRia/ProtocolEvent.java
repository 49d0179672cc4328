package VelroRia;

/**
 * An event of a token stream: its type and its text.
 */
public class ProtocolEvent {

    private final int type;
    private final String text;

    public ProtocolEvent(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public static String describe(int type) {
        // For example, 3 gives "Event 3:". The event's text is not included.
        return "Event " + type + ":";
    }
}

package VelroRia;

/**
 * A token of the stream, the {@link ProtocolEvent} that a {@link Handler} is handed.
 */
public class Token extends ProtocolEvent {

    public Token(int type, String text) {
        super(type, text);
    }
}

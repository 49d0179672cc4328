package VelroRia;

/**
 * Takes the text of messages.
 */
public interface MessageHandler {

    void handle(String message);
}

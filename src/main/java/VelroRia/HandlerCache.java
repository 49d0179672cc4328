package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the texts the handlers hand it, in order.
 */
public class HandlerCache implements MessageHandler {

    private final List<String> messages = new ArrayList<>();

    @Override
    public void handle(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        // This is the live list, not a copy, so later messages show up in it.
        return messages;
    }
}

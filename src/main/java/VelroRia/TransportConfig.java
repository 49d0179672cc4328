package VelroRia;

import java.util.HashMap;
import java.util.Map;

/**
 * The values the stream has set so far, by the type of the token that set them.
 */
public class TransportConfig {

    private final Map<Integer, String> values = new HashMap<>();

    public void put(int type, String value) {
        // A later value for the same type replaces the earlier one; get returns null for a type
        // never set.
        values.put(type, value);
    }

    public String get(int type) {
        return values.get(type);
    }
}

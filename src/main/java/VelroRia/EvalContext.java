package VelroRia;

import java.util.Map;
import java.util.TreeMap;

/**
 * What the engine hands a function it evaluates: the connection's properties, by name in any case.
 */
public class EvalContext {

    /**
     * Names match in any case; a null name throws with this comparator.
     */
    private final Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}

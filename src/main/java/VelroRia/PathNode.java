package VelroRia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a tree that paths are matched against: its name and its attributes.
 */
class PathNode {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public PathNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(String name, String value) {
        // Setting an existing name replaces its value and keeps its first position.
        attributes.put(name, value);
    }

    public boolean hasAttribute(String name) {
        // This is also true for a name whose value is null.
        return attributes.containsKey(name);
    }

    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }
}

package VelroRia;

import java.util.EnumMap;
import java.util.Map;

/**
 * The driver's resource strings, of which the current set is used.
 */
public class ResourceStrings {

    /**
     * Static and mutable: assigning another set changes what every later reader gets.
     */
    public static ResourceStrings current = new ResourceStrings();

    private final Map<ResourceId, String> strings = new EnumMap<>(ResourceId.class);

    public void set(ResourceId id, String value) {
        strings.put(id, value);
    }

    public String get(ResourceId id, String defaultValue) {
        // A key that was never set answers the default given.
        return strings.getOrDefault(id, defaultValue);
    }
}

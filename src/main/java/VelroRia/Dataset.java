/*
 * Holds a metadata record's fixed name and type plus a case-insensitive property map. The long
 * constructor stores the catalog, schema, description, owner and system flag as properties, then
 * adds a flat name/value list; get, getAttribute and getProperty all read that same map.
 */
package VelroRia;

import java.util.Map;
import java.util.TreeMap;

/**
 * A metadata record (a dataset, a key): its name, type and properties by name in any case.
 */
public class Dataset {

    private final String name;
    private final String type;
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Dataset(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param attributes Its properties, each name followed by its value.
     */
    public Dataset(String catalog, String schema, String name, String type, String description, String owner, boolean system,
            java.util.List attributes) {
        this(name, type);
        setProperty("catalog", catalog);
        setProperty("schema", schema);
        setProperty("description", description);
        setProperty("owner", owner);
        setProperty("system", String.valueOf(system));
        // Pairs are read two at a time; a null list adds nothing, and an odd last name is skipped
        // (size 5 adds two pairs). A pair named "Owner" overwrites the owner property.
        for (int i = 0; attributes != null && i + 1 < attributes.size(); i += 2) {
            setProperty(String.valueOf(attributes.get(i)), String.valueOf(attributes.get(i + 1)));
        }
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setProperty(String name, String value) {
        // Nulls are dropped, so a null description leaves that property absent.
        if (value != null) {
            properties.put(name, value);
        }
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String get(String name) {
        return getProperty(name);
    }

    public String getAttribute(String name) {
        return getProperty(name);
    }
}

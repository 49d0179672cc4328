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

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }
}

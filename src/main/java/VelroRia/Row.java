package VelroRia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of named values, in order; a name may have several values.
 */
public class Row {

    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public void add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public String[] keys() {
        return values.keySet().toArray(new String[0]);
    }

    /**
     * The value of the name at the index, or null.
     */
    public String getAt(String name, int index) {
        List<String> list = values.get(name);
        return list == null || index >= list.size() ? null : list.get(index);
    }
}

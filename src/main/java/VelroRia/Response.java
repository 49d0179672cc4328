package VelroRia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Named values, in order, with names in any case; a name may have several values. Settings and
 * the values of a row are kept this way.
 */
public class Response {

    private final Map<String, List<String>> values = new LinkedHashMap<>();
    /**
     * Maps any casing of a name to the casing it was first added in; values keeps that casing, in
     * the order added.
     */
    private final Map<String, String> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Visitor visitor;

    private List<String> list(String name) {
        String key = names.get(name);
        return key == null ? null : values.get(key);
    }

    public void add(String name, String value) {
        if (list(name) == null) {
            // The first add fixes the name's casing; later adds in another casing join the same
            // list.
            names.put(name, name);
            values.put(name, new ArrayList<>());
        }
        list(name).add(value);
    }

    /**
     * Gives the name its one value; null removes it.
     */
    public void set(String name, String value) {
        // The old entry is removed, so the name moves to the end and takes the new casing. For
        // example, set("A","1"), set("b","2"), set("a","3") give the names b, a.
        String key = names.remove(name);
        values.remove(key);
        if (value != null) {
            add(name, value);
        }
    }

    public void put(String name, String value) {
        set(name, value);
    }

    public void setValue(String name, String value) {
        set(name, value);
    }

    public void setProperty(String name, String value) {
        set(name, value);
    }

    public String getProperty(String name) {
        return get(name);
    }

    public String getOption(String name) {
        return get(name);
    }

    /**
     * The names that match the pattern (see {@link #findNames}).
     */
    public String[] getValues(String pattern) {
        return findNames(pattern);
    }

    /**
     * Hands the row to the visitor that waits for it, if any.
     */
    public void commit() throws ConnectorException {
        if (visitor != null) {
            // onRow comes before addResult. Without a visitor, commit does nothing.
            visitor.onRow(this);
            visitor.addResult(this);
        }
    }

    public void setVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    /**
     * The first value of the name, or null.
     */
    public String get(String name) {
        return getAt(name, 0);
    }

    public String getValue(String name) {
        return get(name);
    }

    public String getAt(String name, int index) {
        List<String> list = list(name);
        // An index past the values gives null rather than an error.
        return list == null || index >= list.size() ? null : list.get(index);
    }

    public int countValues(String name) {
        List<String> list = list(name);
        return list == null ? 0 : list.size();
    }

    public String[] getNames() {
        return values.keySet().toArray(new String[0]);
    }

    public String[] keys() {
        return getNames();
    }

    /**
     * The names that match the pattern, where * stands for any text.
     */
    public String[] findNames(String pattern) {
        List<String> found = new ArrayList<>();
        for (String name : values.keySet()) {
            // Names are matched as stored, in their first casing.
            if (WildcardMatcher.matches(name, pattern)) {
                found.add(name);
            }
        }
        return found.toArray(new String[0]);
    }
}

/*
 * Builds a tree of LinkedHashMap objects and ArrayList arrays from values addressed by path, and
 * serialises that tree in toString. Each leaf is stored as text already rendered as JSON. addValue
 * splits the path with steps, creates any missing container on the way (a list when the next step
 * is an index, a map otherwise) and stores the rendered leaf. put, setValue and addAttribute all
 * go through addValue. steps reads the delimiter on each call, so a new delimiter applies only to
 * paths added after it is set.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a JSON document from values given by path: /root/a/b[0]/c puts c in the first element
 * of the array b in the object a. The first step names the document itself.
 */
public class JsonBuilder {

    private char delimiter = '/';
    private Object root;
    private boolean includeLanguage;

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    public void addValue(String name, String value, int type) {
        List<Object> steps = steps(name);
        String token = render(value, type);
        // A path with no step beyond the document's own replaces the whole document with a single
        // value.
        if (steps.isEmpty()) {
            root = token;
            return;
        }
        // A missing or scalar root is replaced by a container that fits the first step, and the
        // scalar is dropped.
        if (!(root instanceof Map || root instanceof List)) {
            root = container(steps.get(0));
        }
        Object parent = root;
        for (int i = 0; i < steps.size() - 1; i++) {
            Object child = get(parent, steps.get(i));
            // A missing entry on the way gets a new container, and so does an existing scalar,
            // which is overwritten.
            if (!(child instanceof Map || child instanceof List)) {
                child = container(steps.get(i + 1));
                put(parent, steps.get(i), child);
            }
            parent = child;
        }
        // The last step receives the leaf and replaces whatever was there, even a container.
        put(parent, steps.get(steps.size() - 1), token);
    }

    /**
     * Puts a value at its path: a string (ValueTypes.STRING), or text already escaped for a JSON
     * string (ValueTypes.JSON_STRING).
     */
    public void put(String path, String value, int type) {
        if (type == ValueTypes.JSON_STRING) {
            // The value is quoted here and then passed as RAW, so no escaping is added to it.
            addValue(path, "\"" + value + "\"", JsonLevel.RAW);
        } else {
            addValue(path, value, type);
        }
    }

    public void setValue(String path, String value, int type) {
        addValue(path, value, type);
    }

    public void clear() {
        root = null;
    }

    /**
     * Whether the request names its query language; the caller puts the language member.
     */
    public void setIncludeLanguage(boolean includeLanguage) {
        this.includeLanguage = includeLanguage;
    }

    /**
     * An attribute (path@name) is written as the member "@name" of the object at its path.
     */
    public void addAttribute(String name, String value) {
        // For example, with delimiter /, the name /root/a@id becomes /root/a/@id, which puts the
        // member "@id" in object a.
        addValue(name.replace("@", delimiter + "@"), value, JsonLevel.STRING);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        // A builder with no values writes {}.
        write(root == null ? "{}" : root, out);
        return out.toString();
    }

    /**
     * The keys (String) and array indexes (Integer) of a path, without the document's own step.
     */
    private List<Object> steps(String name) {
        List<Object> steps = new ArrayList<>();
        String[] parts = name.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)));
        boolean rootSeen = false;
        for (String part : parts) {
            // Empty parts, such as those from a leading or doubled delimiter, are skipped.
            if (part.isEmpty()) {
                continue;
            }
            int bracket = part.indexOf('[');
            String key = bracket < 0 ? part : part.substring(0, bracket);
            // The first non-empty part names the document and its key is dropped, but any index on
            // it is kept. So /root/a/b[0]/c gives the steps a, b, 0, c, while root[2] gives only
            // 2.
            if (!rootSeen) {
                rootSeen = true;
            } else if (!key.isEmpty()) {
                steps.add(key);
            }
            while (bracket >= 0) {
                int close = part.indexOf(']', bracket);
                // Each bracket pair adds an Integer step, so a[1][2] gives a, 1, 2. A non-numeric
                // index throws NumberFormatException.
                steps.add(Integer.valueOf(part.substring(bracket + 1, close)));
                bracket = part.indexOf('[', close);
            }
        }
        return steps;
    }

    private static Object container(Object step) {
        return step instanceof Integer ? new ArrayList<Object>() : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static Object get(Object parent, Object step) {
        if (parent instanceof Map) {
            return ((Map<String, Object>) parent).get(step.toString());
        }
        List<Object> list = (List<Object>) parent;
        // A String step on a list means append: the index equals the size, so get returns null and
        // put adds at the end.
        int index = step instanceof Integer ? (Integer) step : list.size();
        return index < list.size() ? list.get(index) : null;
    }

    @SuppressWarnings("unchecked")
    private static void put(Object parent, Object step, Object value) {
        if (parent instanceof Map) {
            ((Map<String, Object>) parent).put(step.toString(), value);
            return;
        }
        List<Object> list = (List<Object>) parent;
        int index = step instanceof Integer ? (Integer) step : list.size();
        // Gaps are filled with null: putting at index 2 of an empty list gives [null,null,value].
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    private static String render(String value, int type) {
        switch (type) {
        case JsonLevel.STRING:
            // JsonPrimitive's toString yields a quoted, escaped JSON string; a null value becomes
            // the empty string "".
            return new com.google.gson.JsonPrimitive(value == null ? "" : value).toString();
        case JsonLevel.NULL:
            return "null";
        default:
            // RAW, NUMBER, BOOLEAN and any other type are inserted exactly as given.
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(Object node, StringBuilder out) {
        if (node instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<String, Object> member : ((Map<String, Object>) node).entrySet()) {
                // Keys are quoted and escaped through JsonPrimitive. Leaves were rendered when
                // they were added, so they are appended unchanged.
                out.append(separator).append(new com.google.gson.JsonPrimitive(member.getKey())).append(':');
                write(member.getValue(), out);
                separator = ",";
            }
            out.append('}');
        } else if (node instanceof List) {
            out.append('[');
            String separator = "";
            for (Object element : (List<Object>) node) {
                out.append(separator);
                write(element, out);
                separator = ",";
            }
            out.append(']');
        } else {
            out.append(node == null ? "null" : node);
        }
    }
}

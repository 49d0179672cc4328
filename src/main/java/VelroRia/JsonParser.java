/*
 * Parses text with Gson into a JsonNode tree and keeps its root and a current node; the getters
 * report on the current node. find can match nothing until setInput has set the root. setXPath
 * moves current only when the path resolves, and the getters read current, which is null before
 * setInput. Settings given to config are only stored and read back.
 */
package VelroRia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Parses JSON text into a tree of {@link JsonNode}s under a root named by its path (/json),
 * and walks it by XPath: /json/a/b is the member b of a, a step [n] the n-th child (from 1);
 * empty steps are skipped.
 */
public class JsonParser {

    private final Map<String, String> settings = new HashMap<>();
    private boolean buildDom;
    private JsonNode root;
    private JsonNode current;

    public JsonParser() {
    }

    /**
     * @param owner The component that owns the parser; none is needed to parse.
     */
    public JsonParser(Object owner) {
    }

    public void setBuildDom(boolean buildDom) {
        this.buildDom = buildDom;
    }

    /**
     * Sets a setting given as name=value, or answers the value of the setting named.
     */
    public String config(String setting) {
        int eq = setting.indexOf('=');
        if (eq < 0) {
            // An unknown setting reads as the empty string, and setting a value also returns "".
            // Only the first = splits, so a=b=c stores b=c under a.
            return settings.getOrDefault(setting, "");
        }
        settings.put(setting.substring(0, eq), setting.substring(eq + 1));
        return "";
    }

    public void setInput(String text) throws QueryException {
        // The root is named json, the last step of /json, so paths given to find must begin with
        // /json.
        root = parse("/json", "JSON", text, buildDom).get(0);
        current = root;
    }

    /**
     * The tree of the text: one root node whose path is rootPath.
     */
    public Vector<JsonNode> parse(String rootPath, String format, String text, boolean buildDom) throws QueryException {
        JsonElement element;
        try {
            element = com.google.gson.JsonParser.parseString(text);
        } catch (RuntimeException e) {
            // Gson's parse failures are rethrown through ErrorFactory, with the format name and
            // Gson's message.
            throw ErrorFactory.create("JSON", "The {0} text could not be parsed: {1}", new Object[] { format, ErrorFactory.getMessage(e) });
        }
        Vector<JsonNode> tree = new Vector<JsonNode>();
        // The root's name is the text after the last slash of rootPath.
        tree.add(toNode(rootPath.substring(rootPath.lastIndexOf('/') + 1), rootPath, element));
        return tree;
    }

    private static JsonNode toNode(String name, String path, JsonElement element) {
        if (element.isJsonObject()) {
            JsonNode node = new JsonNode(name, path, 0, "");
            for (Entry<String, JsonElement> member : ((JsonObject) element).entrySet()) {
                // Children follow the member order Gson keeps, which is the order in the text.
                node.children.add(toNode(member.getKey(), path + "/" + member.getKey(), member.getValue()));
            }
            return node;
        }
        if (element.isJsonArray()) {
            JsonNode node = new JsonNode(name, path, 1, "");
            int i = 0;
            for (JsonElement item : element.getAsJsonArray()) {
                // Array children are named [0], [1] and so on, while the [n] step of find counts
                // from 1, so [1] in a path reaches the child named [0].
                String index = "[" + i++ + "]";
                node.children.add(toNode(index, path + "/" + index, item));
            }
            return node;
        }
        if (element.isJsonNull()) {
            // A JSON null becomes type 5 with the text null as its value.
            return new JsonNode(name, path, 5, "null");
        }
        com.google.gson.JsonPrimitive primitive = element.getAsJsonPrimitive();
        // Strings, numbers and booleans become types 2, 3 and 4, each keeping the text getAsString
        // gives.
        return new JsonNode(name, path, primitive.isString() ? 2 : primitive.isNumber() ? 3 : 4, primitive.getAsString());
    }

    public boolean hasXPath(String xpath) {
        return find(xpath) != null;
    }

    public void setXPath(String xpath) throws QueryException {
        JsonNode node = find(xpath);
        if (node == null) {
            throw ErrorFactory.create("JSON", "The XPath {0} does not exist.", new Object[] { xpath });
        }
        current = node;
    }

    private JsonNode find(String xpath) {
        JsonNode node = null;
        // An empty or all-slash path leaves node null, so find returns null.
        for (String step : xpath.split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            if (node == null) {
                // The first step must equal the root's name; any other name, or no input yet,
                // fails the lookup.
                node = root != null && step.equals(root.name) ? root : null;
            } else if (step.startsWith("[") && step.endsWith("]")) {
                int n;
                try {
                    n = Integer.parseInt(step.substring(1, step.length() - 1));
                } catch (NumberFormatException e) {
                    return null;
                }
                // Index 0 or an index past the end fails; for example, [2] on three children gives
                // the second child.
                node = n >= 1 && n <= node.children.size() ? node.children.get(n - 1) : null;
            } else {
                JsonNode match = null;
                for (JsonNode child : node.children) {
                    // Among children with the same name, the first one wins.
                    if (child.name.equals(step)) {
                        match = child;
                        break;
                    }
                }
                node = match;
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public int getNodeType() {
        // These getters read current, which is set by setInput or setXPath; setInput must run
        // first.
        return current.type;
    }

    public String getValue() {
        return current.value;
    }

    public int getChildCount() {
        return current.children.size();
    }

    public int getChildType(int index) {
        // Here index counts from 0, unlike the [n] step of a path.
        return current.children.get(index).type;
    }

    public String getChildValue(int index) {
        return current.children.get(index).value;
    }
}

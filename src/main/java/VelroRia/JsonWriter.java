package VelroRia;

/**
 * Writes a JSON object field by field, and walks the JSON it is given as input by paths:
 * absolute (/json/x5c/[1]) or relative to where it stands (../[2]).
 */
public class JsonWriter extends JsonParser {

    private final StringBuilder output = new StringBuilder();
    private String separator = "";
    private String path = "/json";

    public JsonWriter(Object owner, Object listener) {
        super(owner);
    }

    public void beginObject() {
        output.append('{');
        // A new object has no comma before its first field.
        separator = "";
    }

    /**
     * Writes a field whose value is a string (type 2) or JSON as it stands (any other type).
     */
    public void writeField(String name, String value, int type) {
        // The name goes through JsonPrimitive, so it is quoted and escaped as a JSON string.
        output.append(separator).append(new com.google.gson.JsonPrimitive(name)).append(':');
        // Any other type is written unquoted, so the value must already be valid JSON text, such
        // as 5, true or {}.
        output.append(type == 2 ? new com.google.gson.JsonPrimitive(value).toString() : value);
        separator = ",";
    }

    public void endObject() {
        output.append('}');
    }

    public String getOutput() {
        return output.toString();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // When there is no node at the path, it is still recorded in resolved form, so that later
        // relative paths start from it.
        if (!moveTo(path)) {
            this.path = resolve(path);
        }
    }

    /**
     * Moves to the node of the path; false, staying where it is, when there is none.
     */
    public boolean moveTo(String path) {
        String target = resolve(path);
        if (!hasXPath(target)) {
            return false;
        }
        try {
            setXPath(target);
        } catch (QueryException e) {
            return false;
        }
        this.path = target;
        return true;
    }

    private String resolve(String relative) {
        java.util.Deque<String> steps = new java.util.ArrayDeque<>();
        // Standing at /json/x5c, the path "../[2]" becomes /json/x5c/../[2], which resolves to
        // /json/[2].
        String full = relative.startsWith("/") ? relative : path + "/" + relative;
        for (String step : full.split("/")) {
            if (step.equals("..")) {
                // At the root there is nothing to pop, so "/.." resolves to "/".
                steps.pollLast();
            } else if (!step.isEmpty() && !step.equals(".")) {
                steps.addLast(step);
            }
        }
        return "/" + String.join("/", steps);
    }
}

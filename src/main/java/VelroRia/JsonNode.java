package VelroRia;

import java.util.Vector;

/**
 * One element of a parsed JSON document. Its name is its key, or [i] for the i-th (from 0)
 * element of an array; its path is the names from the root, as /json/objects/[0]/name.
 * Type: 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null. An object or array has
 * an empty value and its members as children; a leaf has its text as value.
 */
public class JsonNode {

    public String name;
    public String path;
    public String value;
    public int type;
    /**
     * Both lists start empty rather than null; as public fields, callers may change or replace
     * them.
     */
    public Vector<JsonNode> children = new Vector<JsonNode>();
    public Vector<JsonAttribute> attributes = new Vector<JsonAttribute>();

    public JsonNode(String name, String path, int type, String value) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.value = value;
    }
}

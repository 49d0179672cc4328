/*
 * Checks that JsonTreeSerializer rebuilds the exact text JsonParser read, including escapes, null,
 * empty strings and empty containers, and that after a tree edit its output follows the nodes'
 * path fields.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class JsonTreeSerializerTest {

    @Test
    void parsedTreeSerializesBack() throws Exception {
        String json = "{\"name\":\"a \\\"b\\\"\",\"n\":1.5,\"ok\":true,\"none\":null,\"empty\":\"\","
                + "\"objects\":[{\"fields\":[{\"x\":1},{\"y\":[2,3]}],\"o\":{}}],\"list\":[]}";
        Vector<JsonNode> tree = new JsonParser().parse("/json", "JSON", json, true);
        assertEquals(json, JsonTreeSerializer.serialize(tree, true));
    }

    @Test
    void editedTreeFollowsPaths() throws Exception {
        Vector<JsonNode> tree = new JsonParser().parse("/json", "JSON", "[{\"a\":1},{\"b\":2}]", true);
        JsonNode second = tree.get(0).children.get(1);
        tree.get(0).children.remove(0);
        // The moved element and its child are given paths at index 0 before serializing.
        second.path = "/json/[0]";
        second.children.get(0).path = "/json/[0]/b";
        assertEquals("[{\"b\":2}]", JsonTreeSerializer.serialize(tree, false));
    }
}

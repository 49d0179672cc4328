package VelroRia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the rows of a JSON answer at its repeat paths (several joined by ';'): /json/a/b is the
 * member b of a, [n] the n-th element (from 1). An array there gives a row per element, an object
 * one row, and a path ending with / a row per member of the object (/json/ is the document, one row). A row holds the element's
 * values with nested names joined by '_' and array elements numbered from 1 (dimensions_1_field),
 * and json:repeatElementName, the name of the element.
 */
public class JsonResponseParser {

    public List<Row> parse(String json, String repeatPaths) throws QueryException {
        JsonElement root;
        try {
            // Malformed text raises JsonParseException, which is turned into a query error.
            root = com.google.gson.JsonParser.parseString(json);
        } catch (JsonParseException e) {
            throw ErrorFactory.create("JSON", "The answer is not JSON: {0}", new Object[] { e.getMessage() });
        }
        List<Row> rows = new ArrayList<>();
        for (String path : repeatPaths.split(";")) {
            // "/json/" alone stands for the whole document, so there a trailing slash gives one
            // row, not a row per member.
            boolean members = path.endsWith("/") && !path.equals("/json/");
            JsonElement element = root;
            String name = "json";
            List<String> steps = new ArrayList<>();
            for (String step : path.split("/")) {
                if (!step.isEmpty()) {
                    steps.add(step);
                }
            }
            // A leading "json" step is dropped, so /json/a/b and a/b both start at the root.
            for (String step : steps.subList(steps.isEmpty() || !steps.get(0).equals("json") ? 0 : 1, steps.size())) {
                // Once a step finds nothing, every later step stays null and the path gives no
                // rows.
                element = element == null ? null : child(element, step);
                name = step;
            }
            // A missing or JSON null element gives no row at all, not an empty row.
            if (element == null || element.isJsonNull()) {
                continue;
            }
            if (members && element.isJsonObject()) {
                for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                    // Each member's row is named by its key.
                    rows.add(row(member.getValue(), member.getKey()));
                }
            } else if (element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    // Each element's row is named by the last step, the array's own name.
                    rows.add(row(item, name));
                }
            } else {
                rows.add(row(element, name));
            }
        }
        return rows;
    }

    /**
     * The member named of an object, or of the first element of an array; [n] of an array.
     */
    private static JsonElement child(JsonElement element, String step) {
        if (step.startsWith("[") && step.endsWith("]") && element.isJsonArray()) {
            int n = Integer.parseInt(step.substring(1, step.length() - 1));
            JsonArray array = element.getAsJsonArray();
            // An index out of range, including [0], finds nothing.
            return n >= 1 && n <= array.size() ? array.get(n - 1) : null;
        }
        if (element.isJsonArray()) {
            // A name applied to an array reads its first element: /json/items/id reads the id of
            // the first item. An empty array finds nothing.
            return element.getAsJsonArray().isEmpty() ? null : child(element.getAsJsonArray().get(0), step);
        }
        return element.isJsonObject() ? element.getAsJsonObject().get(step) : null;
    }

    private static Row row(JsonElement element, String name) {
        Row row = new Row();
        // Objects and arrays start from an empty prefix so that columns are named by their
        // members: {"a":{"b":1}} gives a_b=1. A scalar keeps the element's name as its column.
        if (element.isJsonObject() || element.isJsonArray()) {
            flatten(element, "", row);
        } else {
            flatten(element, name, row);
        }
        row.set("json:repeatElementName", name);
        return row;
    }

    private static void flatten(JsonElement element, String name, Row row) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : ((JsonObject) element).entrySet()) {
                flatten(member.getValue(), name.isEmpty() ? member.getKey() : name + "_" + member.getKey(), row);
            }
        } else if (element.isJsonArray()) {
            int i = 1;
            for (JsonElement item : element.getAsJsonArray()) {
                // Elements are numbered from 1: {"d":[{"f":1}]} gives d_1_f, and a top-level array
                // gives 1_f.
                flatten(item, (name.isEmpty() ? "" : name + "_") + i++, row);
            }
        } else if (!element.isJsonNull()) {
            row.add(name, element.getAsString());
        } else {
            // A JSON null still adds the column, with a null value.
            row.add(name, null);
        }
    }
}

package VelroRia;

import java.util.HashMap;
import java.util.Map;

/**
 * Detects the type of each column from the values it is given: integer, double, datetime,
 * boolean or string (what no narrower type holds); a column with no values is a string.
 */
public class ColumnTypeDetector {

    private static final String[] TYPES = { "integer", "double", "datetime", "boolean", "string" };
    private final Map<String, Integer> types = new HashMap<>();

    public void addValue(String column, String value) {
        // Empty values say nothing of the type and are skipped.
        if (value == null || value.isEmpty()) {
            return;
        }
        int type;
        if (value.matches("-?\\d+")) {
            type = 0;
        } else if (value.matches("-?\\d*\\.\\d+([eE][-+]?\\d+)?|-?\\d+[eE][-+]?\\d+")) {
            type = 1;
        } else if (value.matches("\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?Z?)?")) {
            type = 2;
        } else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            type = 3;
        } else {
            type = 4;
        }
        Integer seen = types.get(column);
        if (seen == null || seen == type) {
            types.put(column, type);
        } else {
            // Integer and double mix to double; any other mix, e.g. "1" then "true", is a string,
            // and it stays a string.
            types.put(column, seen <= 1 && type <= 1 ? 1 : 4);
        }
    }

    public String getType(String column) {
        Integer type = types.get(column);
        // A column never given a value is a string.
        return TYPES[type == null ? 4 : type];
    }
}

package VelroRia;

/**
 * A session of a connection: the rows it holds by name.
 */
public class Connection4 {

    private final java.util.Map<String, Row[]> values = new java.util.HashMap<>();

    public void setValues(String name, Row[] rows) {
        values.put(name, rows);
    }

    public boolean hasValue(String name) {
        return values.containsKey(name);
    }

    public Row[] getValues(String name) {
        return values.get(name);
    }
}

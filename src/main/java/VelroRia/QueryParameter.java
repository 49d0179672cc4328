package VelroRia;

/**
 * A parameter of a request: its name and value.
 */
public class QueryParameter {

    private final String name;
    private final String value;

    /**
     * The value may be null, and QueryRunner binds it as SQL NULL.
     */
    public QueryParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

package VelroRia;

/**
 * An event of a request, with its name.
 */
public class QueryEvent {

    private final String name;

    /**
     * The name is kept as given.
     */
    public QueryEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

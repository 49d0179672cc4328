package VelroRia;

import java.util.ArrayList;

/**
 * Reads the rows of a JSON text at a path, as {@link JsonResponseParser} reads an answer.
 */
public class JsonRowReader {

    protected final RequestContext context;
    private String path = "/json";
    private final ArrayList<Row> rows = new ArrayList<>();

    public JsonRowReader(RequestContext context) {
        this.context = context;
    }

    /**
     * @param settings Not used: the reader needs only the path.
     * @param repeatPath The path of the rows.
     * @param flatten Nested values are always flattened into their rows.
     */
    public void configure(Response settings, String repeatPath, boolean flatten) {
        this.path = repeatPath;
    }

    public void parse(String json) throws QueryException {
        // Each parse replaces the rows of the previous one.
        rows.clear();
        // The path defaults to /json, which reads the whole document as one row.
        rows.addAll(new JsonResponseParser().parse(json, path));
    }

    /**
     * This is the list itself, so the next parse clears and refills it.
     */
    public ArrayList<Row> getRows() {
        return rows;
    }
}

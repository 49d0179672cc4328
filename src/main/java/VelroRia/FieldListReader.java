package VelroRia;

import java.util.ArrayList;

/**
 * Reads the fields of a metadata file's JSON, a row per field.
 */
public class FieldListReader extends JsonRowReader {

    public FieldListReader(RequestContext context) {
        super(context);
    }

    /**
     * Reads the metadata JSON given (its text, not its file name).
     */
    public void setFilePath(String json) throws QueryException {
        // The argument is passed to parse as it stands; nothing is read from disk here.
        parse(json);
    }

    public ArrayList<Row> getFields() {
        return getRows();
    }
}

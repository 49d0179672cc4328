package VelroRia;

import java.util.List;

/**
 * The rows of a statement a {@link QueryRunner} runs.
 */
public class ResultSetHandle extends QueryResult {

    public ResultSetHandle(List<String> columnNames, List<Row> rows) {
        // Names and rows pass to QueryResult unchanged.
        super(columnNames, rows);
    }
}

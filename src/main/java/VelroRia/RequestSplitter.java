package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the select list of a data query into the batches its requests can ask for, each named
 * by a suffix made from the index of its first column.
 */
abstract class RequestSplitter {

    protected final QueryRunner runner;
    protected final DataProvider provider;
    protected final DataQuery query;

    protected RequestSplitter(QueryRunner runner, DataProvider provider, DataQuery query) {
        this.runner = runner;
        this.provider = provider;
        this.query = query;
    }

    protected abstract void configure(ConnectionSettings settings);

    protected abstract void splitIntoBatches(SelectQuery query, List<ExpressionList<SelectItem>> results, List<String> suffixes)
            throws Exception;

    protected String getSuffix(int firstColumn) {
        // A batch whose first column has index 3 gets "_3".
        return "_" + firstColumn;
    }

    /**
     * The batches of the query's select list; the suffixes are added to the list given.
     */
    public List<ExpressionList<SelectItem>> split(List<String> suffixes) throws Exception {
        // The provider's settings are read again on each split, before batching.
        configure(provider.getSettings());
        List<ExpressionList<SelectItem>> results = new ArrayList<>();
        // The query's select must be a SelectQuery. Subclasses fill results and suffixes in step.
        splitIntoBatches((SelectQuery) query.getSelect(), results, suffixes);
        return results;
    }
}

package VelroRia;

/**
 * The {@link SqlGenerator} under the name the query command uses.
 */
public class SelectQueryBuilder extends SqlGenerator {

    public SelectQueryBuilder(SaqlQueryBuilder dialect, QueryObject source, Dataset nameLookup, Response settings) {
        // Every argument passes to SqlGenerator unchanged.
        super(dialect, source, nameLookup, settings);
    }
}

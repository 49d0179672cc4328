package VelroRia;

/**
 * Markers a plan puts among its elements for clauses that are only partly pushed.
 */
public class QueryMarkers {

    /**
     * Distinct plain objects, so a marker is only recognised by identity.
     */
    public static final Object PARTIAL_WHERE = new Object();
    public static final Object PARTIAL_GROUP_BY = new Object();
}

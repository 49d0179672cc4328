package VelroRia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What a plan could not push to the server, by the part of the query it belongs to.
 */
public class QueryPlan {

    /**
     * Hashtable takes no null key, so addUnsupported needs a non-null part.
     */
    private final Hashtable<ColumnKey, List<Object>> unsupported = new Hashtable<>();

    public void addUnsupported(ColumnKey key, Object element) {
        // Elements keep the order they were added in under each part, and duplicates are kept.
        unsupported.computeIfAbsent(key, k -> new ArrayList<>()).add(element);
    }

    /**
     * The elements left unsupported by part, or null when there are none.
     */
    public Hashtable<ColumnKey, List<Object>> getUnsupportedByRank() {
        // Hands out the live table, not a copy.
        return unsupported.isEmpty() ? null : unsupported;
    }

    /**
     * All the elements left unsupported, or null when there are none.
     */
    public List<Object> getUnsupported() {
        // The order of the parts here follows the table's iteration, not the order of the query.
        List<Object> all = new ArrayList<>();
        unsupported.values().forEach(all::addAll);
        return all.isEmpty() ? null : all;
    }
}

package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries that typed lists give access to.
 */
class BaseList {

    /**
     * Holds entries of any type in the order they were added.
     */
    protected final List<Object> items = new ArrayList<>();

    public void add(Object item) {
        items.add(item);
    }
}

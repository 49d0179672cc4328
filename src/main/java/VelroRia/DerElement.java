package VelroRia;

import java.util.Vector;

/**
 * An element read from DER whatever its tag.
 */
class DerElement extends Statement {

    public DerElement(int tag) {
        this.tag = tag;
    }

    /**
     * Reads the elements up to the end of the reader's data.
     */
    public static void readAll(DerReader is, Vector<DerElement> items) {
        // peekTag answers -1 once the position reaches the end of the data.
        while (is.peekTag() >= 0) {
            DerElement element = new DerElement(is.peekTag());
            int next = element.decode(is.data, is.position);
            // decode answers the position after the element; an unchanged position means nothing
            // was read, and the loop would never end.
            if (next == is.position) {
                throw new IllegalStateException("Truncated DER element at " + next + ".");
            }
            is.position = next;
            items.add(element);
        }
    }
}

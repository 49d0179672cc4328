/*
 * Reads a constructed element at the reader's position, moves the reader past it, and parses its
 * contents into items.
 */
package VelroRia;

import java.util.Vector;

/**
 * A constructed element and the elements inside it.
 */
class ConstructedValue extends Statement {

    public Vector<DerElement> items = new Vector<DerElement>();

    public void read(DerReader is, int tag) {
        this.tag = tag;
        int next = decode(is.data, is.position);
        // An unmoved position means nothing was decoded.
        if (next == is.position) {
            throw new IllegalStateException("No whole element of tag " + tag + " at " + next + ".");
        }
        is.position = next;
        DerElement.readAll(new DerReader(contents), items);
    }
}

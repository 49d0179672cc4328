/*
 * Holds a list of strings stored as a run of UTF8String elements with no enclosing header, and
 * parses such a run back into the list.
 */
package VelroRia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A table of strings, written as UTF8String elements one after the other.
 */
class StringTableValue {

    public List<String> strings = new ArrayList<>();

    public byte[] encode() {
        ByteOutput out = new ByteOutput();
        for (String s : strings) {
            // Tag 12 is the DER UTF8String tag.
            out.writeElement(12, s.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    public void decode(byte[] bytes) {
        Vector<DerElement> items = new Vector<DerElement>();
        DerElement.readAll(new DerReader(bytes), items);
        // Decoding replaces the list rather than adding to it. Each element's contents are read as
        // UTF-8 text, whatever its tag.
        strings.clear();
        for (DerElement item : items) {
            strings.add(new String(item.contents, StandardCharsets.UTF_8));
        }
    }
}

package VelroRia;

import java.util.LinkedHashMap;

/**
 * A frame's headers by name, in the order read: a count, then each name and value as strings.
 */
class HeaderList extends LinkedHashMap<String, String> {

    public void readFrom(DataReader reader) {
        for (int count = reader.readInt(); count > 0; count--) {
            // The name is read before the value; a repeated name keeps its first position but
            // takes the later value.
            put(reader.readString(), reader.readString());
        }
    }
}

package VelroRia;

import java.util.List;

/**
 * A {@link ColumnDef} of a table's metadata, or of a result column given by name, type and size.
 */
public class ColumnInfo extends ColumnDef {

    public ColumnInfo(String name, int sqlType, int size) {
        this(name, sqlType, size, null);
    }

    public ColumnInfo(String name, int sqlType, int size, List attributes) {
        // Only name, type and size are given: the alias is the name, nullable and searchable are
        // true, and the rest are empty, zero or false.
        super(0, "", "", "", "", name, name, sqlType, size, 0, 0, 0, false, false, false, true, true, false, false, null, null, attributes);
    }
}

package VelroRia;

import java.util.List;

/**
 * What one side of a comparison is bound to: a column, a value (its text), a list of values, or
 * NULL; UNKNOWN while nothing is bound.
 */
public abstract class ValueTarget {

    /**
     * These fields are package-private with no setters here, so binding code in this package
     * assigns them directly.
     */
    ConfigParser.BindingKind kind = ConfigParser.BindingKind.UNKNOWN;
    ColumnDef column;
    String rawValue;
    String value;
    List<String> values;

    public ConfigParser.BindingKind getKind() {
        return kind;
    }

    public ColumnDef getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }
}

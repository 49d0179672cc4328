/*
 * Immutable description of one column, filled entirely through the constructor, with getters for
 * each field. Attributes are kept as a flat name, value, name, value list. getAttribute scans it
 * in pairs and returns the first match, ignoring case. getName, getType and getSqlType return the
 * same values as getColumnName and getDataType, and getProperty is the same lookup as
 * getAttribute.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a column: where it is, its names, its SQL type (java.sql.Types) and size,
 * its flags, and its attributes, given as a list of names each followed by its value.
 */
public class ColumnDef {

    private final int ordinal;
    private final String catalog;
    private final String schema;
    private final String tableName;
    private final String tableAlias;
    private final String columnName;
    private final String columnAlias;
    private final int dataType;
    private final int columnSize;
    private final int precision;
    private final int scale;
    private final int radix;
    private final boolean key;
    private final boolean readOnly;
    private final boolean autoIncrement;
    private final boolean nullable;
    private final boolean searchable;
    private final boolean unique;
    private final boolean hidden;
    private final String description;
    private final String defaultValue;
    /**
     * Raw list of alternating names and values. An attribute's name sits at an even index and its
     * value directly after it.
     */
    private final List attributes;

    public ColumnDef(int ordinal, String catalog, String schema, String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int columnSize, int precision, int scale, int radix, boolean key, boolean readOnly, boolean autoIncrement, boolean nullable, boolean searchable, boolean unique, boolean hidden, String description, String defaultValue, List attributes) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.precision = precision;
        this.scale = scale;
        this.radix = radix;
        this.key = key;
        this.readOnly = readOnly;
        this.autoIncrement = autoIncrement;
        this.nullable = nullable;
        this.searchable = searchable;
        this.unique = unique;
        this.hidden = hidden;
        this.description = description;
        this.defaultValue = defaultValue;
        // A null list becomes empty, so getAttribute can always iterate. A list that is passed in
        // is stored as given, not copied.
        this.attributes = attributes == null ? new ArrayList() : attributes;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public int getDataType() {
        return dataType;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getRadix() {
        return radix;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getName() {
        return columnName;
    }

    public int getType() {
        return dataType;
    }

    public int getSqlType() {
        return dataType;
    }

    /**
     * The value of the attribute named, or null.
     */
    public String getAttribute(String name) {
        // Steps two at a time while a value still follows. With the list a, 1, b, looking up b
        // finds no value and returns null.
        for (int i = 0; i + 1 < attributes.size(); i += 2) {
            // String.valueOf lets non-String names compare by their text. A null entry compares as
            // the text null. A null name argument throws.
            if (name.equalsIgnoreCase(String.valueOf(attributes.get(i)))) {
                // The value is cast, so a non-String value throws ClassCastException. When a name
                // appears twice, the first pair wins.
                return (String) attributes.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Same lookup as getAttribute, under a second name.
     */
    public String getProperty(String name) {
        return getAttribute(name);
    }
}

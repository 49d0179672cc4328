/*
 * Passes all twenty-two column details to ColumnDef unchanged and in the same order, from ordinal
 * through attributes; it adds no state or behaviour, so the column has exactly the properties
 * ColumnDef keeps for them.
 */
package VelroRia;

import java.util.List;

/**
 * A {@link ColumnDef} of a column of a result.
 */
public class ResultColumn extends ColumnDef {

    public ResultColumn(int ordinal, String catalog, String schema, String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int columnSize, int precision, int scale, int radix, boolean key, boolean readOnly, boolean autoIncrement, boolean nullable, boolean searchable, boolean unique, boolean hidden, String description, String defaultValue, List attributes) {
        super(ordinal, catalog, schema, tableName, tableAlias, columnName, columnAlias, dataType, columnSize, precision, scale, radix, key, readOnly, autoIncrement, nullable, searchable, unique, hidden, description, defaultValue, attributes);
    }
}

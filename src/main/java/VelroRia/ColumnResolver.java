package VelroRia;

import java.util.List;

/**
 * The column of the target table each column of a source query's result goes to: the target
 * column in the place of the source's select item of the same name, or with no target columns
 * named, the table's own column in that place.
 */
public class ColumnResolver {

    public final SelectItem[] columns;

    public ColumnResolver(QueryResult result, List<SelectItem> sourceColumns, List<SelectItem> targetColumns, String table,
            Connection2 connection) throws ConnectorException {
        List<String> names = result.getColumnNames();
        // The table's columns are read only when no target columns are named.
        ColumnInfo[] tableColumns = targetColumns.isEmpty() ? connection.getColumns(null, null, table) : null;
        columns = new SelectItem[names.size()];
        for (int i = 0; i < columns.length; i++) {
            // A result column that matches no select item keeps its own place.
            int place = i;
            for (int j = 0; j < sourceColumns.size(); j++) {
                // No break: when two select items have the alias, the last one wins. Aliases
                // compare in any case.
                if (StringUtil.equalsIgnoreCase(sourceColumns.get(j).getAlias(), names.get(i))) {
                    place = j;
                }
            }
            // E.g. result (b, a), source items aliased (a, b), targets (x, y): b goes to y and a
            // to x.
            columns[i] = tableColumns == null ? targetColumns.get(place)
                    : new ColumnReference(null, tableColumns[place].getColumnName());
        }
    }
}

/*
 * Base for table sources that, when no columns are set yet, build one result column per
 * select-list expression of the context's query. Each column takes the catalog, schema and table
 * name of the query's table. The setters only store names and the source reference in inherited
 * fields.
 */
package VelroRia;

import java.util.List;

abstract class AbstractTableSource extends TableSourceBase {

  /** Creates a table source from the given table definition and columns. */
  protected AbstractTableSource(TableDefinition table, ColumnInfo[] excluded) {
    super(table, excluded);
  }

  @Override
  public void ensureColumns() {
    // Columns are built at most once. A non-empty array set earlier is kept, and with no query in
    // the context the array is left as it is, even if null.
    if ((this.columns == null || this.columns.length == 0) && this.context.getQuery() != null)
      this.columns =
          buildColumns(
              this.context.getQuery().getSelectList(),
              this.context.getQuery().getTable());
  }

  private ResultColumn[] buildColumns(
      ExpressionList<CallableExpression> columns, FieldDescriptor originalField) {
    ResultColumn[] res = new ResultColumn[columns.size()];

    for (int i = 0; i < columns.size(); ++i) {
      CallableExpression originalColumn = columns.get(i);

      // Each column gets the same fixed type, size and flag arguments; only its ordinal, name and
      // alias come from the expression. A select list of three expressions yields ordinals 0, 1
      // and 2.
      res[i] =
          new ResultColumn(
              i,
              originalField.getCatalog(),
              originalField.getSchema(),
              originalField.getTableName(),
              (String) null,
              originalColumn.getName(),
              originalColumn.getAlias(),
              12,
              0,
              2000,
              0,
              0,
              false,
              false,
              false,
              true,
              true,
              false,
              false,
              (String) null,
              (String) null, (List) null);
    }

    return res;
  }

  @Override
  public void setTableName(String name) {
    this.tableName = name;
  }

  @Override
  public void setSchemaName(String name) {
    this.schemaName = name;
  }

  @Override
  public void setSourceRef(SourceReference sourceRef) {
    this.sourceRef = sourceRef;
  }

  @Override
  public void setCatalogName(String name) {
    this.catalogName = name;
  }
}

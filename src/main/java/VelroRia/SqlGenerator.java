/*
 * Renders a query object as one SQL string against the dataset's "other:name" table, clause by
 * clause, through the dialect builder. GROUP BY, HAVING and ORDER BY apply only when the source is
 * a SelectQuery. Paging combines the query's own limit and offset with the PageSize setting and a
 * rows@next page counter.
 */
package VelroRia;

import java.util.ArrayList;

public class SqlGenerator
{
  private final SaqlQueryBuilder dialect;
  private final QueryObject source;
  private SelectQuery query;
  private final Dataset nameLookup;
  private final Response settings;
  private int pageSize;

  public SqlGenerator(SaqlQueryBuilder dialect, QueryObject source, Dataset nameLookup, Response settings)
  {
    this.dialect = dialect;
    this.source = source;
    if ((source instanceof SelectQuery)) {
      this.query = ((SelectQuery)source);
    }
    this.nameLookup = nameLookup;
    this.settings = settings;
  }

  public String buildSql()
    throws QueryException
  {
    // Must be set before buildOffset and buildLimit run, since both read it; parseInt's default
    // supplies 10000.
    this.pageSize = StringUtil.parseInt(this.settings.getValue("PageSize"), 10000);

    String tableName = "\"" + this.nameLookup.getAttribute("other:name") + "\"";
    String select = "SELECT " + buildSelectList();
    String from = " FROM " + tableName;
    String where = buildWhereClause();
    String groupBy = buildGroupBy();
    String having = buildHaving();
    String orderBy = buildOrderBy();
    String offset = buildOffset();
    String limit = buildLimit();

    String result = select + from;

    if (!StringUtil.isNullOrEmpty(where)) {
      result = result + " WHERE " + where;
    }
    if (!StringUtil.isNullOrEmpty(groupBy)) {
      result = result + " GROUP BY " + groupBy;
    }
    if (!StringUtil.isNullOrEmpty(having)) {
      result = result + " HAVING " + having;
    }
    if (!StringUtil.isNullOrEmpty(orderBy)) {
      result = result + " ORDER BY " + orderBy;
    }
    // Offset and limit are always non-empty numbers, so every statement ends with OFFSET n LIMIT
    // m.
    if (!StringUtil.isNullOrEmpty(offset)) {
      result = result + " OFFSET " + offset;
    }
    if (!StringUtil.isNullOrEmpty(limit)) {
      result = result + " LIMIT " + limit;
    }
    return result;
  }

  private String buildSelectList()
    throws QueryException
  {
    StringBuilder builder = new StringBuilder();
    ArrayList<String> selectFields = new ArrayList();

    for (SelectItem item : this.source.getColumns()) {
      String field = this.dialect.toSelectClause(item);
      // Duplicates are compared case-insensitively, so "Name" after "name" is dropped and the
      // first spelling is kept.
      if ((!StringUtil.isNullOrEmpty(field)) && 
        (!selectFields.contains(field.toLowerCase()))) {
        selectFields.add(field.toLowerCase());

        if (builder.length() > 0) {
          builder.append(", ");
        }

        builder.append(field);
      }
    }

    return builder.toString();
  }

  private String buildWhereClause()
    throws QueryException
  {
    if (this.source.getWhere() == null) {
      return "";
    }

    StringBuilder builder = new StringBuilder();

    try
    {
      this.dialect.appendFilter(this.source.getWhere(), builder, false, false);
    }
    catch (QueryException e)
    {
      // only unsupported-filter errors are rethrown; others leave the WHERE clause as built so far
      if (ExceptionUtil.findCause(e, SaqlQueryBuilder.SkipUnsupportedError.class, SaqlQueryBuilder.SkipUnsupportedError.class, false) != null)
      {
        throw ExceptionUtil.unwrapAs(e, SaqlQueryBuilder.SkipUnsupportedError.class);
      }
    }
    return builder.toString();
  }

  private String buildGroupBy()
  {
    String groupBy = "";

    if ((this.query != null) && (this.query.getGroupBy().size() > 0)) {
      // Any failure here is swallowed and the GROUP BY clause is left out.
      try {
        ArrayList<String> groups = this.dialect.buildGroupBy((SelectQuery)this.source);
        if (groups.size() > 0) {
          groupBy = StringUtil.join(", ", groups);
        }
      }
      catch (Exception e) {
      }
    }
    return groupBy;
  }

  private String buildHaving()
  {
    StringBuilder builder = new StringBuilder();

    if ((this.query != null) && (this.query.getHaving() != null)) {
      // Failures are swallowed here too, which keeps whatever HAVING text was appended before the
      // error.
      try {
        this.dialect.appendFilter(this.query.getHaving(), builder, true, false);
      } catch (Exception e) {
      }
    }
    return builder.toString();
  }

  private String buildOrderBy()
    throws QueryException
  {
    if ((this.query != null) && (this.query.getOrderBy() != null)) {
      return this.dialect.buildOrderBy(this.query, false);
    }
    return "";
  }

  private String buildLimit()
  {
    // The query's own limit wins when it is 0 or more; otherwise one page of pageSize rows is
    // requested.
    int pageSize = this.query != null && this.query.getLimit() > -1 ? this.query.getLimit() : this.pageSize;
    return "" + pageSize;
  }

  private String buildOffset()
    throws QueryException
  {
    // Offset is rows@next pages of pageSize plus the query's offset when one is set: offset 5,
    // rows@next 2 and pageSize 100 give 205, and without an offset they give 200. Paging steps by
    // pageSize even when the query sets its own limit.
    int currentPage = this.query != null && this.query.getOffset() > -1 ? this.query.getOffset() + StringUtil.parseInt(this.settings.getValue("rows@next"), 0) * this.pageSize : StringUtil.parseInt(this.settings.getValue("rows@next"), 0) * this.pageSize;

    return "" + currentPage;
  }
}

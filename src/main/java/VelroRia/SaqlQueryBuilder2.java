/*
 * Turns a parsed query into a POST request to a query endpoint, runs it, and hands each returned
 * record to finish. Direct queries send their text unchanged with pagination off and emit schema
 * rows on the first page. Other queries take one of three paths. Lens-backed tables reuse the
 * stored lens query text with paging appended. SAQL builds a chain of statements on one stream
 * named after the table: load, an optional foreach, group, filter and generate in a chosen order,
 * then order, offset and limit. Other languages build SQL. The build methods fill string fields
 * and saqlBuilder's alias tables, so their call order in buildSaqlQuery matters.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SaqlQueryBuilder2
  extends AbstractInsertCommand
  implements StatementExecutor, Listener
{
  /**
   * loadClause, orderClause, groupClause, limitClause and generateClause hold complete statements
   * ending in ';', or stay empty. filterClause and havingFilter hold bare predicates, and
   * selectColumns holds a projection list.
   */
  private String loadClause = "";
  private String filterClause = "";
  private String havingFilter = "";
  
  private String orderClause = "";
  private String selectColumns = "";
  private String groupClause = "";
  private String queryText = "";
  private String limitClause = "";
  private String generateClause = "";
  private QueryObject queryObject;
  /**
   * Set once any projected column's name differs from its alias. It forces the projecting foreach
   * ahead of the filter and changes how appendMissingColumns decides whether a filter column is
   * projected.
   */
  private boolean hasAggregate = false;
  
  /**
   * True until finish handles the first row.
   */
  private boolean firstPass = true;
  /**
   * Set when an aggregate appears without GROUP BY, so that buildGenerateClause prepends a group
   * statement.
   */
  private boolean hasGroupAll = false;
  
  /**
   * Whether further pages may be fetched. buildLimitClause recomputes it, and it is cleared when
   * the query fixes its own limit.
   */
  private boolean paginateData = true;
  /**
   * True when the statement has a HAVING clause.
   */
  private boolean isAggregateQuery = false;
  
  @Override
  public void execute(RequestContext context)
    throws ConnectorException
  {
    if (ConfigParser.isDirectQuery(context))
    {
      initFromStatement(context);
      buildSaqlRequest();
    }
    else
    {
      initQuery(context);
      buildQueryRequest();
    }
  }
  
  private void buildSaqlRequest()
    throws ConnectorException
  {
    String saql = this.query.getText();
    setupQueryHeader(saql);
    this.properties.set("TableName", this.tableName);
    this.properties.set("UseSimpleNames", Strings.fromBoolean(false));
    this.properties.set("UseDisplayNames", Strings.fromBoolean(false));
    // Schema rows are emitted only when no next-page marker is set, that is, on the first request.
    if (Strings.isEmpty(this.statementContext.getValue("rows@next"))) {
      addSchemaRows();
    }
    // Direct queries are never paginated; the text goes out as written.
    this.properties.set("canpaginatedata", Strings.fromBoolean(false));
    this.properties.set("requestType", "POST");
    this.properties.set("repeatElementXPath", "/json/results/records");
    this.properties.set("url", this.properties.get("baseurl") + ApiPaths.servicePath(this.connection) + "query");
    this.properties.set("postdata", buildQueryJson(saql, true));
    this.statementContext.execute(new JsonResponseParser(), this.properties, this);
  }
  
  private void setupQueryHeader(String saql)
    throws ConnectorException
  {
    String catalog = this.connection.getCatalog();
    String schema = this.connection.getSchema();
    // Only the first ';'-separated statement matters. For SAQL, the text before its first '='
    // names the stream, and that name becomes the table name.
    String[] statements = Strings.split(saql, true, ";", true);
    String firstStatement = Strings.stripTrailing(statements[0], ";");
    if (this.queryLanguage.equalsIgnoreCase("SAQL"))
    {
      String[] assignment = Strings.split(firstStatement, true, "=", true);
      this.tableName = assignment[0];
    }
    else if (this.query.getSelect() != null)
    {
      this.tableName = this.query.getSelect().getTableName();
    }
    else
    {
      this.tableName = ApiPaths.tableNameFrom(this.query.getText());
    }
    // Stores the full query text as the dataset's other:lensQuery attribute, on a dataset of type
    // VIEW.
    ArrayList<String> attributes = new ArrayList<>();
    attributes.add("other:lensQuery");
    attributes.add(saql);
    this.dataset = new Dataset(catalog, schema, this.tableName, "VIEW", null, null, false, attributes);
  }
  
  private void addSchemaRows()
    throws ConnectorException
  {
    // Each schema row is flagged with @isschema, and its values are copied into the statement
    // context before endRow.
    for (Row row : this.statementContext.fetchRows(new WaveLensDataSource(this.dataset, true), this.properties))
    {
      this.statementContext.setValue("@isschema", "true");
      for (String name : row.getNames()) {
        this.statementContext.setValue(name, row.getValue(name));
      }
      this.statementContext.endRow();
    }
  }
  
  private void buildQueryRequest()
    throws ConnectorException
  {
    this.queryObject = this.query.getStatement();
    this.tableName = this.dataset.getName();
    // A HAVING clause marks the query as aggregate. That flag drives havingFilter, alias
    // registration for aggregates and the clause order.
    this.isAggregateQuery = (((ConnectionBase)this.queryObject).getHaving() != null);
    this.properties.set("requestType", "POST");
    this.properties.set("repeatElementXPath", "/json/results/records");
    this.properties.set("url", this.properties.get("baseurl") + ApiPaths.servicePath(this.connection) + "query");
    // Without a lens id the query is built from the parsed statement. With one, the lens's stored
    // query is reused with paging added.
    if (Strings.isEmpty(this.lensId))
    {
      if (Strings.sameText(this.queryLanguage, "SAQL")) {
        buildSaqlQuery();
      } else {
        buildSqlQuery();
      }
      this.statementContext.execute(new JsonResponseParser(), this.properties, this);
    }
    else
    {
      // The stored text is JSON-escaped first because it is spliced directly into the postdata
      // string below.
      this.queryText = Strings.escapeJson(this.columns.getProperty(0, "other:lensQuery"));
      buildLimitClause();
      this.queryText += this.limitClause;
      this.properties.set("canpaginatedata", this.paginateData + "");
      this.properties.set("postdata", "{\"query\": \"" + this.queryText + "\"}");
      // Nothing is sent when the assembled text ends up empty.
      if (!Strings.isEmpty(this.queryText)) {
        this.statementContext.execute(new JsonResponseParser(), this.properties, this);
      }
    }
  }
  
  private void buildSaqlQuery()
    throws ConnectorException
  {
    // prepare runs first because the later clause builders read and fill saqlBuilder's alias
    // tables.
    this.saqlBuilder.prepare(this.queryObject);
    buildLoadClause();
    buildSelectClause();
    if (this.saqlBuilder.needsForeach()) {
      buildForeachClause();
    }
    // WHERE is translated after the select list, so appendMissingColumns can check which filter
    // columns were projected.
    translateWhere();
    
    buildAggregateFilter();
    buildOrderClause();
    buildGroupClause();
    buildLimitClause();
    StringBuilder sb = new StringBuilder();
    sb.append(this.loadClause);
    sb.append(this.generateClause);
    sb.append(this.groupClause);
    
    // When this is true, the projecting foreach comes before the filter, so the filter runs on the
    // projected stream. Otherwise rows are filtered by their loaded names and projected
    // afterwards. The full text is load, foreach, group, then generate and filter in that order,
    // then order, offset and limit.
    boolean generateFirst = (this.isAggregateQuery || this.hasAggregate || this.saqlBuilder.isFilterApplied());
    appendClauses(sb, generateFirst);
    
    sb.append(this.orderClause);
    sb.append(this.limitClause);
    // quoteJson turns the assembled SAQL into a JSON string value.
    this.properties.set("postdata", "{\"query\": " + Strings.quoteJson(sb.toString()) + "}");
    this.properties.set("canpaginatedata", this.paginateData + "");
  }
  
  private void buildSqlQuery()
    throws ConnectorException
  {
    this.sqlBuilder.setQuery((Connection3) this.queryObject);
    String sql = new SelectQueryBuilder(this.sqlBuilder, this.queryObject, this.dataset, this.properties).buildSql();
    JsonBuilder json = new JsonBuilder();
    json.put("/json/query", sql, ValueTypes.STRING);
    json.put("/json/queryLanguage", "SQL", ValueTypes.STRING);
    this.properties.set("postdata", json.toString());
    // Pagination is allowed only when the SQL has no LIMIT, which shows as -1.
    this.properties.set("canpaginatedata", this.query.getSelect().getLimit() == -1 ? "true" : "false");
  }
  
  private void buildForeachClause()
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.tableName).append(" = foreach ").append(this.tableName).append(" generate ");
    
    ArrayList<String> projections = new ArrayList<>();
    ConnectionBase select = (ConnectionBase)this.queryObject;
    Hashtable<String, String> aliasToName = this.saqlBuilder.getLowerAliasToName();
    
    // Group-by items come first, then the name behind every registered alias, then saqlBuilder's
    // additional projections.
    ArrayList<String> items = this.saqlBuilder.buildGroupBy(select, false, true);
    // With nothing to project, a constant column 'A' keeps the foreach valid. buildGenerateClause
    // likewise groups by 'A' when no aliases exist.
    if ((aliasToName.size() == 0) && (items.size() == 0))
    {
      items.add("1 as 'A'");
    }
    else
    {
      Enumeration<String> aliases = aliasToName.keys();
      while (aliases.hasMoreElements())
      {
        String alias = aliases.nextElement();
        String name = aliasToName.get(alias);
        items.add(AbstractInsertCommand.quote(name));
      }
    }
    items.addAll(this.saqlBuilder.getAdditionalProjections());
    // Keep the first occurrence of each projection
    for (String name : items) {
      if (!projections.contains(name)) {
        projections.add(name);
      }
    }
    sb.append(Strings.join(", ", projections));
    sb.append(";");
    this.generateClause = sb.toString();
  }
  
  private void appendClauses(StringBuilder sb, boolean generateFirst)
  {
    if (generateFirst)
    {
      sb.append(buildGenerateClause(this.selectColumns, this.saqlBuilder.getComputedColumns()));
      sb.append(buildFilterClause(this.filterClause, this.havingFilter));
    }
    else
    {
      sb.append(buildFilterClause(this.filterClause, this.havingFilter));
      sb.append(buildGenerateClause(this.selectColumns, this.saqlBuilder.getComputedColumns()));
    }
  }
  
  private String buildGenerateClause(String columns, Hashtable<String, String> computed)
  {
    // Every item, the column list included, is followed by " ,". Example: columns "a" and one
    // computed entry x→X give "t = foreach t generate a , quote(x) as quote(X) ,", and the final
    // trim turns this into "... as quote(X);".
    StringBuilder sb = new StringBuilder(this.tableName + " = foreach " + this.tableName + " generate " + columns + " ,");
    
    Enumeration<String> expressions = computed.keys();
    while (expressions.hasMoreElements())
    {
      String expression = expressions.nextElement();
      // Expressions containing a parenthesis are emitted as they are; bare names are quoted.
      String item = expression.contains("(") ? expression : quote(expression);
      sb.append(" ").append(item).append(" as ").append(quote(computed.get(expression))).append(" ,");
    }
    // Aggregates without GROUP BY get a group statement in front, unless saqlBuilder disables
    // grouping or already handles it.
    if ((this.hasGroupAll) && (!this.saqlBuilder.isGroupingDisabled()) && (!this.saqlBuilder.isGroupingHandled()))
    {
      StringBuilder groupKeys;
      if (Strings.isEmpty(this.groupClause))
      {
        groupKeys = new StringBuilder();
        Hashtable<String, String> nameToAlias = this.saqlBuilder.getNameToAlias();
        Enumeration<String> names = nameToAlias.keys();
        while (names.hasMoreElements())
        {
          String name = names.nextElement();
          String alias = nameToAlias.get(name);
          // Keys follow the Hashtable enumeration. Example: aliases x and y give "(x, y)" and a
          // single alias gives "(x)". With no aliases, the stream is grouped by the constant 'A'.
          if (groupKeys.length() == 0) {
            groupKeys.append("(").append(alias);
          } else {
            groupKeys.append(", ").append(alias);
          }
        }
        if (groupKeys.length() == 0) {
          groupKeys.append("'A'");
        } else {
          groupKeys.append(")");
        }
        sb.insert(0, this.tableName + " = group " + this.tableName + " by " + groupKeys.toString() + ";");
      }
      else
      {
        sb.insert(0, this.tableName + " = group " + this.tableName + " by all;");
      }
    }
    // Drops the trailing " ," left by the last item.
    return removeLastTwoChars(sb.toString()) + ";";
  }
  
  private String buildFilterClause(String where, String having)
  {
    String filter = "";
    // Example: where "a == 1" and having "b > 2" give "t = filter t by a == 1  && b > 2;", with a
    // doubled space before "&&". If both are empty the result is an empty string.
    if (!Strings.isEmpty(where)) {
      filter = filter + where + " ";
    }
    if (!Strings.isEmpty(having))
    {
      if (!Strings.isEmpty(where)) {
        filter = filter + " && ";
      }
      filter = filter + having;
    }
    if ((!Strings.isEmpty(where)) || (!Strings.isEmpty(having))) {
      filter = this.tableName + " = filter " + this.tableName + " by " + filter + ";";
    }
    return filter;
  }
  
  private void buildLoadClause()
  {
    // Loads the dataset at its current version, as "t = load \"datasetId/currentVersionId\";".
    this.loadClause = (this.tableName + " = load \"" + this.datasetId + "/" + this.currentVersionId + "\";");
  }
  
  private void buildSelectClause()
    throws ConnectorException
  {
    // A lone '*' selects every schema column. Anything else is translated item by item.
    if ((this.query.getSelect().getSelectItems().size() == 1) && (((CallableExpression)this.query.getSelect().getSelectItems().get(0)).hasName("*"))) {
      buildSchemaColumns();
    } else {
      buildExpressionColumns();
    }
  }
  
  private void buildExpressionColumns()
    throws ConnectorException
  {
    boolean appended = true;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < this.query.getSelect().getSelectItems().size(); i++)
    {
      CallableExpression item = (CallableExpression)this.query.getSelect().getSelectItems().get(i);
      // 'expr' calls are binary operations, written inline with their alias. Other function calls
      // are aggregates, and everything else is a plain column.
      if (((item instanceof FunctionCall)) && (Strings.sameText(item.getName(), "expr")))
      {
        this.saqlBuilder.appendBinaryOperation(sb, (FunctionCall)item, false);
        sb.append(" as ").append(quote(item.getAlias()));
      }
      else if ((item instanceof FunctionCall))
      {
        appended = appendAggregateColumn(sb, item);
      }
      else
      {
        appendColumn(sb, item);
      }
      // appended holds the result of the most recent aggregate call, and is true before any such
      // call. An aggregate that translated to nothing therefore gets no separator. A trailing ", "
      // is stripped below.
      if ((i < this.query.getSelect().getSelectItems().size() - 1) && (appended)) {
        sb.append(", ");
      }
    }
    String columns = sb.toString();
    if (columns.endsWith(", ")) {
      columns = columns.substring(0, columns.length() - 2);
    }
    this.selectColumns = columns;
  }
  
  private void appendColumn(StringBuilder sb, CallableExpression item)
    throws ConnectorException
  {
    String name = "";
    String alias = "";
    String expression = "";
    String saqlName;
    if ((item instanceof ColumnReference))
    {
      String reference = item.getName();
      // The referenced name is resolved to the schema's column name before the SAQL name is looked
      // up.
      name = this.columns.find(reference).getColumnName();
      alias = item.getAlias();
      ColumnDef column = this.columns.find(name);
      saqlName = column.getProperty("other:saqlColumnName");
      // Any selected column without the dimension flag turns off dimension-only grouping.
      if (Strings.isEmpty(column.getProperty("other:colIsDimension"))) {
        this.saqlBuilder.setDimensionOnlyGrouping(false);
      }
      appendAliasedColumn(sb, name, alias, saqlName, Boolean.valueOf(false));
    }
    else if ((item instanceof EmptyExpression))
    {
      name = item.getName();
      // An EmptyExpression writes its name wrapped as ("name"), unquoted, as the source.
      expression = "(\"" + name + "\")";
      alias = item.getAlias();
      appendAliasedColumn(sb, name, alias, expression, Boolean.valueOf(true));
    }
    // Records the alias in three lookup tables. The foreach, group and missing-column logic read
    // these tables later.
    this.saqlBuilder.getLowerAliasToName().put(alias.toLowerCase(), name);
    this.saqlBuilder.getNameToAlias().put(name.toLowerCase(), alias);
    this.saqlBuilder.getLowerNameToAlias().put(alias.toLowerCase(), alias);
    
    this.hasAggregate = ((!Strings.sameText(name, alias)) || (this.hasAggregate));
  }
  
  private void appendAliasedColumn(StringBuilder sb, String name, String alias, String source, Boolean raw)
  {
    // With a source, the column is projected under its alias, or under its name when the two
    // match, and raw sources skip quoting. Without a source, the quoted name is written, plus " as
    // " and the alias only when they differ.
    if (!Strings.isEmpty(source))
    {
      if (Strings.sameText(name, alias))
      {
        if (raw.booleanValue()) {
          sb.append(source).append(" as ").append(quote(name));
        } else {
          sb.append(quote(source)).append(" as ").append(quote(name));
        }
      }
      else if (raw.booleanValue()) {
        sb.append(source).append(" as ").append(quote(alias));
      } else {
        sb.append(quote(source)).append(" as ").append(quote(alias));
      }
    }
    else
    {
      sb.append(quote(name));
      sb.append(Strings.sameText(name, alias) ? "" : new StringBuilder().append(" as ").append(quote(alias)).toString());
    }
  }
  
  private boolean appendAggregateColumn(StringBuilder sb, CallableExpression item)
    throws ConnectorException
  {
    String alias = item.getAlias();
    String saql = this.saqlBuilder.translateSelectExpression(item, alias, Boolean.valueOf(false));
    // An empty translation means nothing was appended, and the caller then leaves out the
    // separator.
    boolean appended = !Strings.isEmpty(saql);
    if (Strings.sameText(item.getName(), "median")) {
      this.saqlBuilder.setClientGroupingAllowed(true);
    }
    // An aggregate with no GROUP BY groups the whole stream, as done in buildGenerateClause.
    if (((ConnectionBase)this.queryObject).getGroupBy().size() == 0) {
      this.hasGroupAll = true;
    }
    sb.append(saql);
    this.saqlBuilder.getLowerNameToAlias().put(Strings.toKey(alias), alias);
    // For HAVING queries, each aggregate's SAQL form is mapped to its alias in both directions.
    if (this.isAggregateQuery)
    {
      Expression argument = ((FunctionCall)item).getArguments().get(0);
      if (saql.startsWith("count"))
      {
        // The count alias is the text after "as" in the translated count.
        String countAlias = Strings.trim(Strings.splitOn(saql, "as")[1]);
        this.saqlBuilder.getNameToAlias().put("count()", countAlias);
        
        this.saqlBuilder.getLowerAliasToName().put(countAlias.toLowerCase(), "count()");
      }
      else
      {
        // Non-count aggregates are keyed as name(quote(saqlName)), falling back to the column name
        // when no SAQL name is set. The cast requires the first argument to be a column reference.
        String argumentName = ((ColumnReference)argument).getName();
        ColumnDef column = this.columns.find(argumentName);
        String saqlName = column.getProperty("other:saqlColumnName");
        saqlName = Strings.isEmpty(saqlName) ? this.columns.find(argumentName).getColumnName() : saqlName;
        this.saqlBuilder.getNameToAlias().put(item.getName() + "(" + quote(saqlName) + ")", alias);
        
        this.saqlBuilder.getLowerAliasToName().put(alias.toLowerCase(), saqlName);
      }
    }
    return appended;
  }
  
  private void buildSchemaColumns()
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    // Every schema column is projected, renamed from its SAQL name when one exists. Items are
    // joined by ", ", and the last one is followed by a space.
    for (int i = 0; i < this.columns.getAll().length; i++)
    {
      ColumnDef column = this.columns.get(i);
      String name = column.getColumnName();
      String saqlName = column.getProperty("other:saqlColumnName");
      sb.append(!Strings.isEmpty(saqlName) ? quote(saqlName) + " as " + quote(name) : quote(name));
      
      // Registers identity mappings under the lowercased name.
      this.saqlBuilder.getLowerAliasToName().put(name.toLowerCase(), name);
      
      this.saqlBuilder.getNameToAlias().put(name.toLowerCase(), name);
      sb.append(i < this.columns.getAll().length - 1 ? ", " : " ");
      if (Strings.isEmpty(this.columns.find(name).getProperty("other:colIsDimension"))) {
        this.saqlBuilder.setDimensionOnlyGrouping(false);
      }
    }
    this.selectColumns = sb.toString();
  }
  
  private void translateWhere()
    throws ConnectorException
  {
    if (this.queryObject.getWhere() != null)
    {
      StringBuilder sb = new StringBuilder();
      try
      {
        // The builder appends the translated predicate into sb, and an empty result leaves
        // filterClause unset.
        this.saqlBuilder.translateFilter(this.queryObject.getWhere(), sb, false, false);
        if (!Strings.isEmpty(sb.toString())) {
          this.filterClause = sb.toString();
        }
        // Filter columns are reconciled with the projection only when saqlBuilder reports that a
        // filter was applied.
        if (this.saqlBuilder.isFilterApplied()) {
          appendMissingColumns();
        }
      }
      catch (ConnectorException e)
      {
        // When an IgnoredFilterError is found in the cause chain, that error itself is rethrown.
        if (null != ErrorWrapper.findCause(e, SaqlQueryTranslator.IgnoredFilterError.class, SaqlQueryTranslator.IgnoredFilterError.class, false)) {
          throw ErrorWrapper.toCause(e, SaqlQueryTranslator.IgnoredFilterError.class);
        }
      }
    }
  }
  
  // Rewrites filter columns that are not projected to their registered aliases
  private void appendMissingColumns()
    throws ConnectorException
  {
    Hashtable<String, String> operators = this.saqlBuilder.getColumnOperators();
    Enumeration<String> names = operators.keys();
    while (names.hasMoreElements())
    {
      String name = names.nextElement();
      
      // When hasAggregate is set, a column counts as projected only if the select list already
      // contains "as" followed by its quoted name.
      boolean projected = this.saqlBuilder.getNameToAlias().containsKey(name.toLowerCase());
      if (this.hasAggregate) {
        projected = this.selectColumns.contains("as " + quote(name));
      }
      // A column also passes if its lowercased name maps back to itself in the alias table.
      boolean aliased = Strings.sameText(name, this.saqlBuilder.getLowerAliasToName().get(name.toLowerCase()));
      if ((!projected) && (!aliased))
      {
        // Otherwise saqlBuilder registers an alias, and each "column operator" occurrence in the
        // filter is rewritten to use that alias.
        String alias = quote(this.saqlBuilder.registerAlias(name));
        if (!Strings.sameText(name, alias))
        {
          String original = AbstractInsertCommand.quote(name) + " " + operators.get(name);
          String replacement = alias + " " + operators.get(name);
          
          this.filterClause = Strings.replace(this.filterClause, original, replacement);
        }
      }
    }
  }
  
  private void buildAggregateFilter()
    throws ConnectorException
  {
    if (this.isAggregateQuery)
    {
      StringBuilder sb = new StringBuilder();
      try
      {
        // HAVING is translated with the aggregate flag set. If translation fails, no HAVING filter
        // is used.
        this.saqlBuilder.translateFilter(((ConnectionBase)this.queryObject).getHaving(), sb, true, false);
        this.havingFilter = sb.toString();
      }
      catch (Exception e)
      {
        this.havingFilter = "";
      }
    }
  }
  
  private void buildOrderClause()
    throws ConnectorException
  {
    if (((ConnectionBase)this.queryObject).getOrderBy() != null)
    {
      // An order statement is emitted only when buildOrderBy returns text.
      String orderBy = this.saqlBuilder.buildOrderBy((ConnectionBase)this.queryObject, false);
      if (!Strings.isEmpty(orderBy)) {
        this.orderClause = (this.tableName + " = order " + this.tableName + " by " + orderBy + ";");
      }
    }
  }
  
  private void buildGroupClause()
  {
    if (((ConnectionBase)this.queryObject).getGroupBy().size() > 0) {
      try
      {
        ArrayList<String> groups = this.saqlBuilder.buildGroupBy((ConnectionBase)this.queryObject, false, false);
        if (groups.size() > 0)
        {
          // Several keys are parenthesised, as in "t = group t by (a, b);", while a single key
          // stays bare, as in "t = group t by a;". A translation failure leaves no group
          // statement.
          String keys = Strings.join(", ", groups);
          if (groups.size() > 1) {
            keys = "(" + keys + ")";
          }
          this.groupClause = (this.tableName + " = group " + this.tableName + " by " + keys + ";");
        }
      }
      catch (Exception e)
      {
        this.groupClause = "";
      }
    }
  }
  
  private void buildLimitClause()
    throws ConnectorException
  {
    String nextPage = this.statementContext.getValue("rows@next");
    StringBuilder sb = new StringBuilder();
    // Pagination is on only when the query has no LIMIT, which shows as -1.
    this.paginateData = (this.query.getSelect().getLimit() == -1);
    // Example: with pageSize 1000, rows@next "2" and no LIMIT or OFFSET, the limit is 1000 and the
    // offset 2000. With OFFSET 50 the offset becomes 2050.
    int limit = this.query.getSelect().getLimit() > -1 ? this.query.getSelect().getLimit() : this.pageSize;
    int offset;
    if (this.query.getSelect().getOffset() > -1) {
      offset = this.query.getSelect().getOffset() + Strings.parseInt(nextPage, 0) * this.pageSize;
    } else {
      offset = Strings.parseInt(nextPage, 0) * this.pageSize;
    }
    if (!Strings.isEmpty(this.lensId))
    {
      appendLimitOffset(sb, this.queryText, limit, offset);
    }
    else
    {
      // Built queries get statements such as "t = offset t 2000;t = limit t 1000;" appended.
      sb.append(this.tableName).append(" = offset ").append(this.tableName).append(" ").append(offset).append(";");
      sb.append(this.tableName).append(" = limit ").append(this.tableName).append(" ").append(limit).append(";");
    }
    this.limitClause = sb.toString();
  }
  
  // Adds paging to the last statement of a lens query unless it already limits its rows
  private void appendLimitOffset(StringBuilder sb, String saql, int limit, int offset)
    throws ConnectorException
  {
    String[] statements = Strings.splitOn(saql, ";");
    // When the text ends with ';', the piece before the last one is taken as the final statement.
    int skip = saql.endsWith(";") ? 1 : 0;
    String last = statements[(statements.length - 1 - skip)];
    // The stream name is the text before '=' in that final statement.
    String name = Strings.trim(Strings.splitOn(last, "=")[0]);
    // If the final statement already limits its rows, pagination is turned off and nothing is
    // appended. A quoted literal 'limit' does not count as a limit.
    if ((last.contains("limit")) && (!last.contains("'limit'")))
    {
      this.paginateData = false;
    }
    else
    {
      if (Strings.isEmpty(statements[(statements.length - 1 - skip)]))
      {
        this.paginateData = false;
        return;
      }
      // An existing offset is added to the page offset, and that statement is rewritten in
      // queryText, so only a limit is appended after it.
      if ((last.contains("offset")) && (!last.contains("'offset'")))
      {
        String lastOffset = Strings.splitOn(last, "offset")[1];
        lastOffset = Strings.splitOn(lastOffset, " ")[1];
        offset += Strings.parseInt(lastOffset, 0);
        this.queryText = Strings.replace(saql, last, name + " = offset " + name + " " + offset);
      }
      else
      {
        sb.append(name).append(" = offset ").append(name).append(" ").append(offset).append(";");
      }
      sb.append(name).append(" = limit ").append(name).append(" ").append(limit).append(";");
    }
  }
  
  @Override
  public String fetchRowValues()
  {
    // Rows arrive through finish, so nothing is returned here.
    return "";
  }
  
  @Override
  public void finish(Row row)
    throws ConnectorException
  {
    // On the first row, map SAQL column names and aliases onto the reported column keys
    if (this.firstPass)
    {
      HashMap<String, String> columnMap = this.statementContext.getRowMeta().getColumnMap();
      // queryText is filled only on the lens path. So only for lens results is each column's key
      // pointed at the entry reported under its SAQL name.
      if (!Strings.isEmpty(this.queryText)) {
        for (ColumnDef column : this.columns.getAll())
        {
          String saqlName = column.getProperty("other:saqlColumnName");
          if (!Strings.isEmpty(saqlName)) {
            columnMap.put(Strings.toKey(column.getColumnName()), columnMap.get(Strings.toKey(saqlName)));
          }
        }
      }
      if (this.queryObject != null) {
        for (CallableExpression item : this.queryObject.getSelectList())
        {
          String alias = item.getAlias();
          // Aliases reported as they stand are also registered under their normalized key.
          if ((!Strings.isEmpty(alias)) && (columnMap.containsKey(alias))) {
            columnMap.put(Strings.toKey(alias), columnMap.get(alias));
          }
        }
      }
      this.statementContext.getRowMeta().setColumnMap(columnMap);
      this.firstPass = false;
    }
    // Every row, the first included, is closed here.
    this.statementContext.endRow();
  }
}

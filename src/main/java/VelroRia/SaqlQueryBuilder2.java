package VelroRia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SaqlQueryBuilder2
  extends AbstractInsertCommand
  implements StatementExecutor, Listener
{
  private String loadClause = "";
  private String filterClause = "";
  private String filterColumns = "";
  
  private String orderClause = "";
  private String selectColumns = "";
  private String groupClause = "";
  private String queryText = "";
  private String limitClause = "";
  private String generateClause = "";
  private QueryObject queryObject;
  private boolean hasAggregate = false;
  
  private boolean firstPass = true;
  private boolean hasGroupAll = false;
  
  private boolean paginateData = true;
  private boolean isAggregateQuery = false;
  
  @Override
  public void execute(RequestContext paramRequestContext)
    throws ConnectorException
  {
    if (ConfigParser.isDirectQuery(paramRequestContext))
    {
      initFromStatement(paramRequestContext);
      buildSaqlRequest();
    }
    else
    {
      initQuery(paramRequestContext);
      buildQueryRequest();
    }
  }
  
  private void buildSaqlRequest()
    throws ConnectorException
  {
    String str = this.query.getText();
    setupQueryHeader(str);
    this.properties.set("TableName", this.tableName);
    this.properties.set("UseSimpleNames", Strings.fromBoolean(false));
    this.properties.set("UseDisplayNames", Strings.fromBoolean(false));
    if (Strings.isEmpty(this.statementContext.getValue("rows@next"))) {
      addPagedRows();
    }
    this.properties.set("canpaginatedata", Strings.fromBoolean(false));
    this.properties.set("requestType", "POST");
    this.properties.set("repeatElementXPath", "/json/results/records");
    this.properties.set("url", this.properties.get("baseurl") + ApiPaths.servicePath(this.connection) + "query");
    this.properties.set("postdata", buildQueryJson(str, true));
    this.statementContext.execute(new JsonResponseParser(), this.properties, this);
  }
  
  private void setupQueryHeader(String paramString)
    throws ConnectorException
  {
    String str = this.connection.getCatalog();
    String str1 = this.connection.getSchema();
    String[] arrayOfString = Strings.split(paramString, true, ";", true);
    String str2 = Strings.stripTrailing(arrayOfString[0], ";");
    if (this.queryLanguage.equalsIgnoreCase("SAQL"))
    {
      String[] arrayOfString1 = Strings.split(str2, true, "=", true);
      this.tableName = arrayOfString1[0];
    }
    else if (this.query.getSelect() != null)
    {
      this.tableName = this.query.getSelect().getTableName();
    }
    else
    {
      this.tableName = ApiPaths.tableNameFrom(this.query.getText());
    }
    ArrayList localArrayList = new ArrayList();
    localArrayList.add("other:lensQuery");
    localArrayList.add(paramString);
    this.dataset = new Dataset(str, str1, this.tableName, "VIEW", null, null, false, localArrayList);
  }
  
  private void addPagedRows()
    throws ConnectorException
  {
    for (Row localRow : this.statementContext.fetchRows(new WaveLensDataSource(this.dataset, true), this.properties))
    {
      this.statementContext.setValue("@isschema", "true");
      for (String str : localRow.getNames()) {
        this.statementContext.setValue(str, localRow.getValue(str));
      }
      this.statementContext.endRow();
    }
  }
  
  private void buildQueryRequest()
    throws ConnectorException
  {
    this.queryObject = this.query.getStatement();
    this.tableName = this.dataset.getName();
    this.isAggregateQuery = (((ConnectionBase)this.queryObject).getHaving() != null);
    this.properties.set("requestType", "POST");
    this.properties.set("repeatElementXPath", "/json/results/records");
    this.properties.set("url", this.properties.get("baseurl") + ApiPaths.servicePath(this.connection) + "query");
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
      this.queryText = Strings.escapeJson(this.columns.getProperty(0, "other:lensQuery"));
      buildLimitClause();
      this.queryText += this.limitClause;
      this.properties.set("canpaginatedata", this.paginateData + "");
      this.properties.set("postdata", "{\"query\": \"" + this.queryText + "\"}");
      if (!Strings.isEmpty(this.queryText)) {
        this.statementContext.execute(new JsonResponseParser(), this.properties, this);
      }
    }
  }
  
  private void buildSaqlQuery()
    throws ConnectorException
  {
    this.saqlBuilder.prepare(this.queryObject);
    buildLoadClause();
    buildSelectClause();
    if (this.saqlBuilder.needsForeach()) {
      buildForeachClause();
    }
    buildFilterColumns();
    
    buildAggregateFilter();
    buildOrderClause();
    buildGroupClause();
    buildLimitClause();
    StringBuilder sb = new StringBuilder();
    sb.append(this.loadClause);
    sb.append(this.generateClause);
    sb.append(this.groupClause);
    
    boolean filterFirst = (this.isAggregateQuery || this.hasAggregate || this.saqlBuilder.isFilterApplied());
    appendClauses(sb, filterFirst);
    
    sb.append(this.orderClause);
    sb.append(this.limitClause);
    this.properties.set("postdata", "{\"query\": " + Strings.quoteJson(sb.toString()) + "}");
    this.properties.set("canpaginatedata", this.paginateData + "");
  }
  
  private void buildSqlQuery()
    throws ConnectorException
  {
    this.sqlBuilder.setQuery((Connection3) this.queryObject);
    String str = new SelectQueryBuilder(this.sqlBuilder, this.queryObject, this.dataset, this.properties).buildSql();
    JsonBuilder localJsonBuilder = new JsonBuilder();
    localJsonBuilder.put("/json/query", str, ValueTypes.STRING);
    localJsonBuilder.put("/json/queryLanguage", "SQL", ValueTypes.STRING);
    this.properties.set("postdata", localJsonBuilder.toString());
    this.properties.set("canpaginatedata", this.query.getSelect().getLimit() == -1 ? "true" : "false");
  }
  
  private void buildForeachClause()
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.tableName).append(" = foreach ").append(this.tableName).append(" generate ");
    
    ArrayList localArrayList1 = new ArrayList();
    ConnectionBase localConnectionBase = (ConnectionBase)this.queryObject;
    Hashtable localHashtable1 = this.saqlBuilder.getLowerAliasToName();
    
    ArrayList localArrayList5 = this.saqlBuilder.buildGroupBy(localConnectionBase, false, true);
    if ((localHashtable1.size() == 0) && (localArrayList5.size() == 0))
    {
      localArrayList5.add("1 as 'A'");
    }
    else
    {
      Enumeration localEnumeration = localHashtable1.keys();
      while (localEnumeration.hasMoreElements())
      {
        String localString1 = (String)localEnumeration.nextElement();
        String str = (String)localHashtable1.get(localString1);
        localArrayList5.add(AbstractInsertCommand.quote(str));
      }
    }
    localArrayList5.addAll(this.saqlBuilder.getAdditionalProjections());
    // Keep the first occurrence of each projection
    for (String str : (ArrayList<String>)localArrayList5) {
      if (!localArrayList1.contains(str)) {
        localArrayList1.add(str);
      }
    }
    sb.append(Strings.join(", ", localArrayList1));
    sb.append(";");
    this.generateClause = sb.toString();
  }
  
  private void appendClauses(StringBuilder paramStringBuilder, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      paramStringBuilder.append(buildGenerateClause(this.selectColumns, this.saqlBuilder.getComputedColumns()));
      paramStringBuilder.append(buildFilterClause(this.filterClause, this.filterColumns));
    }
    else
    {
      paramStringBuilder.append(buildFilterClause(this.filterClause, this.filterColumns));
      paramStringBuilder.append(buildGenerateClause(this.selectColumns, this.saqlBuilder.getComputedColumns()));
    }
  }
  
  private String buildGenerateClause(String paramString, Hashtable<String, String> paramHashtable)
  {
    StringBuilder localStringBuilder1 = new StringBuilder(this.tableName + " = foreach " + this.tableName + " generate " + paramString + " ,");
    
    Enumeration localEnumeration = paramHashtable.keys();
    while (localEnumeration.hasMoreElements())
    {
      String str1 = (String)localEnumeration.nextElement();
      String str2 = str1.contains("(") ? str1 : quote(str1);
      localStringBuilder1.append(" ").append(str2).append(" as ").append(quote((String)paramHashtable.get(str1))).append(" ,");
    }
    if ((this.hasGroupAll) && (!this.saqlBuilder.isGroupingDisabled()) && (!this.saqlBuilder.isGroupingHandled()))
    {
      StringBuilder localStringBuilder2;
      if (Strings.isEmpty(this.groupClause))
      {
        localStringBuilder2 = new StringBuilder();
        Hashtable localHashtable = this.saqlBuilder.getNameToAlias();
        Enumeration localEnumeration1 = localHashtable.keys();
        while (localEnumeration1.hasMoreElements())
        {
          String str4 = (String)localEnumeration1.nextElement();
          str4 = (String)localHashtable.get(str4);
          if (localStringBuilder2.length() == 0) {
            localStringBuilder2.append("(").append(str4);
          } else {
            localStringBuilder2.append(", ").append(str4);
          }
        }
        if (localStringBuilder2.length() == 0) {
          localStringBuilder2.append("'A'");
        } else {
          localStringBuilder2.append(")");
        }
        localStringBuilder1.insert(0, this.tableName + " = group " + this.tableName + " by " + localStringBuilder2.toString() + ";");
      }
      else
      {
        localStringBuilder1.insert(0, this.tableName + " = group " + this.tableName + " by all;");
      }
    }
    String str3 = removeLastTwoChars(localStringBuilder1.toString()) + ";";
    return str3;
  }
  
  private String buildFilterClause(String paramString1, String paramString2)
  {
    String str = "";
    if (!Strings.isEmpty(paramString1)) {
      str = str + paramString1 + " ";
    }
    if (!Strings.isEmpty(paramString2))
    {
      if (!Strings.isEmpty(paramString1)) {
        str = str + " && ";
      }
      str = str + paramString2;
    }
    if ((!Strings.isEmpty(paramString1)) || (!Strings.isEmpty(paramString2))) {
      str = this.tableName + " = filter " + this.tableName + " by " + str + ";";
    }
    return str;
  }
  
  private void buildLoadClause()
  {
    this.loadClause = (this.tableName + " = load \"" + this.datasetId + "/" + this.currentVersionId + "\";");
  }
  
  private void buildSelectClause()
    throws ConnectorException
  {
    if ((this.query.getSelect().getSelectItems().size() == 1) && (((CallableExpression)this.query.getSelect().getSelectItems().get(0)).hasName("*"))) {
      buildSchemaColumns();
    } else {
      buildExpressionColumns();
    }
  }
  
  private void buildExpressionColumns()
    throws ConnectorException
  {
    boolean bool = true;
    StringBuilder localStringBuilder = new StringBuilder();
    for (int i = 0; i < this.query.getSelect().getSelectItems().size(); i++)
    {
      CallableExpression localCallableExpression = (CallableExpression)this.query.getSelect().getSelectItems().get(i);
      if (((localCallableExpression instanceof FunctionCall)) && (Strings.sameText(localCallableExpression.getName(), "expr")))
      {
        this.saqlBuilder.appendBinaryOperation(localStringBuilder, (FunctionCall)localCallableExpression, false);
        localStringBuilder.append(" as ").append(quote(localCallableExpression.getAlias()));
      }
      else if ((localCallableExpression instanceof FunctionCall))
      {
        bool = appendAggregateColumn(localStringBuilder, localCallableExpression);
      }
      else
      {
        appendColumn(localStringBuilder, localCallableExpression);
      }
      if ((i < this.query.getSelect().getSelectItems().size() - 1) && (bool)) {
        localStringBuilder.append(", ");
      }
    }
    String str = localStringBuilder.toString();
    if (str.endsWith(", ")) {
      str = str.substring(0, str.length() - 2);
    }
    this.selectColumns = str;
  }
  
  private void appendColumn(StringBuilder paramStringBuilder, CallableExpression paramCallableExpression)
    throws ConnectorException
  {
    String str1 = "";
    String str3 = "";
    String str4 = "";
    String str5;
    if ((paramCallableExpression instanceof ColumnReference))
    {
      String str7 = paramCallableExpression.getName();
      str1 = this.columns.find(str7).getColumnName();
      str3 = paramCallableExpression.getAlias();
      ColumnDef localColumnDef = this.columns.find(str1);
      str5 = localColumnDef.getProperty("other:saqlColumnName");
      if (Strings.isEmpty(localColumnDef.getProperty("other:colIsDimension"))) {
        this.saqlBuilder.setDimensionOnlyGrouping(false);
      }
      appendAliasedColumn(paramStringBuilder, str1, str3, str5, Boolean.valueOf(false));
    }
    else if ((paramCallableExpression instanceof EmptyExpression))
    {
      str1 = paramCallableExpression.getName();
      str4 = "(\"" + str1 + "\")";
      str3 = paramCallableExpression.getAlias();
      appendAliasedColumn(paramStringBuilder, str1, str3, str4, Boolean.valueOf(true));
    }
    this.saqlBuilder.getLowerAliasToName().put(str3.toLowerCase(), str1);
    this.saqlBuilder.getNameToAlias().put(str1.toLowerCase(), str3);
    this.saqlBuilder.getLowerNameToAlias().put(str3.toLowerCase(), str3);
    
    this.hasAggregate = ((!Strings.sameText(str1, str3)) || (this.hasAggregate));
  }
  
  private void appendAliasedColumn(StringBuilder paramStringBuilder, String paramString1, String paramString2, String paramString3, Boolean paramBoolean)
  {
    if (!Strings.isEmpty(paramString3))
    {
      if (Strings.sameText(paramString1, paramString2))
      {
        if (paramBoolean.booleanValue()) {
          paramStringBuilder.append(paramString3).append(" as ").append(quote(paramString1));
        } else {
          paramStringBuilder.append(quote(paramString3)).append(" as ").append(quote(paramString1));
        }
      }
      else if (paramBoolean.booleanValue()) {
        paramStringBuilder.append(paramString3).append(" as ").append(quote(paramString2));
      } else {
        paramStringBuilder.append(quote(paramString3)).append(" as ").append(quote(paramString2));
      }
    }
    else
    {
      paramStringBuilder.append(quote(paramString1));
      paramStringBuilder.append(Strings.sameText(paramString1, paramString2) ? "" : new StringBuilder().append(" as ").append(quote(paramString2)).toString());
    }
  }
  
  private boolean appendAggregateColumn(StringBuilder paramStringBuilder, CallableExpression paramCallableExpression)
    throws ConnectorException
  {
    String str1 = paramCallableExpression.getAlias();
    String str2 = this.saqlBuilder.translateSelectExpression(paramCallableExpression, str1, Boolean.valueOf(false));
    boolean bool = !Strings.isEmpty(str2);
    if (Strings.sameText(paramCallableExpression.getName(), "median")) {
      this.saqlBuilder.setClientGroupingAllowed(true);
    }
    if (((ConnectionBase)this.queryObject).getGroupBy().size() == 0) {
      this.hasGroupAll = true;
    }
    paramStringBuilder.append(str2);
    this.saqlBuilder.getLowerNameToAlias().put(Strings.toKey(str1), str1);
    if (this.isAggregateQuery)
    {
      Expression localExpression = (Expression)((FunctionCall)paramCallableExpression).getArguments().get(0);
      if (str2.startsWith("count"))
      {
        String str5 = Strings.trim(Strings.splitOn(str2, "as")[1]);
        this.saqlBuilder.getNameToAlias().put("count()", str5);
        
        this.saqlBuilder.getLowerAliasToName().put(str5.toLowerCase(), "count()");
      }
      else
      {
        String str3 = ((ColumnReference)localExpression).getName();
        ColumnDef localColumnDef = this.columns.find(str3);
        String str4 = localColumnDef.getProperty("other:saqlColumnName");
        str4 = Strings.isEmpty(str4) ? this.columns.find(str3).getColumnName() : str4;
        this.saqlBuilder.getNameToAlias().put(paramCallableExpression.getName() + "(" + quote(str4) + ")", str1);
        
        this.saqlBuilder.getLowerAliasToName().put(str1.toLowerCase(), str4);
      }
    }
    return bool;
  }
  
  private void buildSchemaColumns()
    throws ConnectorException
  {
    StringBuilder localStringBuilder = new StringBuilder();
    for (int i = 0; i < this.columns.getAll().length; i++)
    {
      ColumnDef localColumnDef = this.columns.get(i);
      String str1 = localColumnDef.getColumnName();
      String str2 = localColumnDef.getProperty("other:saqlColumnName");
      localStringBuilder.append(!Strings.isEmpty(str2) ? quote(str2) + " as " + quote(str1) : quote(str1));
      
      this.saqlBuilder.getLowerAliasToName().put(str1.toLowerCase(), str1);
      
      this.saqlBuilder.getNameToAlias().put(str1.toLowerCase(), str1);
      localStringBuilder.append(i < this.columns.getAll().length - 1 ? ", " : " ");
      if (Strings.isEmpty(this.columns.find(str1).getProperty("other:colIsDimension"))) {
        this.saqlBuilder.setDimensionOnlyGrouping(false);
      }
    }
    this.selectColumns = localStringBuilder.toString();
  }
  
  private void buildFilterColumns()
    throws ConnectorException
  {
    if (this.queryObject.getWhere() != null)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      try
      {
        this.saqlBuilder.translateFilter(this.queryObject.getWhere(), localStringBuilder, false, false);
        if (!Strings.isEmpty(localStringBuilder.toString())) {
          this.filterClause = localStringBuilder.toString();
        }
        if (this.saqlBuilder.isFilterApplied()) {
          appendMissingColumns();
        }
      }
      catch (ConnectorException localConnectorException)
      {
        if (null != ErrorWrapper.findCause(localConnectorException, SaqlQueryTranslator.IgnoredFilterError.class, SaqlQueryTranslator.IgnoredFilterError.class, false)) {
          throw ErrorWrapper.toCause(localConnectorException, SaqlQueryTranslator.IgnoredFilterError.class);
        }
      }
    }
  }
  
  // Rewrites filter columns that are not projected to their registered aliases
  private void appendMissingColumns()
    throws ConnectorException
  {
    Hashtable localHashtable = this.saqlBuilder.getColumnOperators();
    Enumeration localEnumeration = localHashtable.keys();
    while (localEnumeration.hasMoreElements())
    {
      Object localObject = localEnumeration.nextElement();
      String str1 = localObject.toString();
      
      boolean bool1 = this.saqlBuilder.getNameToAlias().containsKey(str1.toLowerCase());
      if (this.hasAggregate) {
        bool1 = this.selectColumns.contains("as " + quote(str1));
      }
      boolean bool2 = Strings.sameText(str1, (String)this.saqlBuilder.getLowerAliasToName().get(str1.toLowerCase()));
      if ((!bool1) && (!bool2))
      {
        String str2 = quote(this.saqlBuilder.registerAlias(str1));
        if (!Strings.sameText(str1, str2))
        {
          String str3 = AbstractInsertCommand.quote(str1) + " " + (String)localHashtable.get(str1);
          String str4 = str2 + " " + (String)localHashtable.get(str1);
          
          this.filterClause = Strings.replace(this.filterClause, str3, str4);
        }
      }
    }
  }
  
  private void buildAggregateFilter()
    throws ConnectorException
  {
    if (this.isAggregateQuery)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      try
      {
        this.saqlBuilder.translateFilter(((ConnectionBase)this.queryObject).getHaving(), localStringBuilder, true, false);
        this.filterColumns = localStringBuilder.toString();
      }
      catch (Exception localException)
      {
        this.filterColumns = "";
      }
    }
  }
  
  private void buildOrderClause()
    throws ConnectorException
  {
    if (((ConnectionBase)this.queryObject).getOrderBy() != null)
    {
      String str = this.saqlBuilder.buildOrderBy((ConnectionBase)this.queryObject, false);
      if (!Strings.isEmpty(str)) {
        this.orderClause = (this.tableName + " = order " + this.tableName + " by " + str + ";");
      }
    }
  }
  
  private void buildGroupClause()
  {
    if (((ConnectionBase)this.queryObject).getGroupBy().size() > 0) {
      try
      {
        ArrayList localArrayList = this.saqlBuilder.buildGroupBy((ConnectionBase)this.queryObject, false, false);
        if (localArrayList.size() > 0)
        {
          String str = Strings.join(", ", localArrayList);
          if (localArrayList.size() > 1) {
            str = "(" + str + ")";
          }
          this.groupClause = (this.tableName + " = group " + this.tableName + " by " + str + ";");
        }
      }
      catch (Exception localException)
      {
        this.groupClause = "";
      }
    }
  }
  
  private void buildLimitClause()
    throws ConnectorException
  {
    String str = this.statementContext.getValue("rows@next");
    StringBuilder localStringBuilder = new StringBuilder();
    this.paginateData = (this.query.getSelect().getLimit() == -1);
    int i = this.query.getSelect().getLimit() > -1 ? this.query.getSelect().getLimit() : this.pageSize;
    int j;
    if (this.query.getSelect().getOffset() > -1) {
      j = this.query.getSelect().getOffset() + Strings.parseInt(str, 0) * this.pageSize;
    } else {
      j = Strings.parseInt(str, 0) * this.pageSize;
    }
    if (!Strings.isEmpty(this.lensId))
    {
      appendLimitOffset(localStringBuilder, this.queryText, i, j);
    }
    else
    {
      localStringBuilder.append(this.tableName).append(" = offset ").append(this.tableName).append(" ").append(j).append(";");
      localStringBuilder.append(this.tableName).append(" = limit ").append(this.tableName).append(" ").append(i).append(";");
    }
    this.limitClause = localStringBuilder.toString();
  }
  
  // Adds paging to the last statement of a lens query unless it already limits its rows
  private void appendLimitOffset(StringBuilder paramStringBuilder, String paramString, int paramInt1, int paramInt2)
    throws ConnectorException
  {
    String[] arrayOfString = Strings.splitOn(paramString, ";");
    int i = paramString.endsWith(";") ? 1 : 0;
    String str1 = arrayOfString[(arrayOfString.length - 1 - i)];
    String str2 = Strings.trim(Strings.splitOn(str1, "=")[0]);
    if ((str1.contains("limit")) && (!str1.contains("'limit'")))
    {
      this.paginateData = false;
    }
    else
    {
      if (Strings.isEmpty(arrayOfString[(arrayOfString.length - 1 - i)]))
      {
        this.paginateData = false;
        return;
      }
      if ((str1.contains("offset")) && (!str1.contains("'offset'")))
      {
        String str3 = Strings.splitOn(str1, "offset")[1];
        str3 = Strings.splitOn(str3, " ")[1];
        paramInt2 += Strings.parseInt(str3, 0);
        this.queryText = Strings.replace(paramString, str1, str2 + " = offset " + str2 + " " + paramInt2);
      }
      else
      {
        paramStringBuilder.append(str2).append(" = offset ").append(str2).append(" ").append(paramInt2).append(";");
      }
      paramStringBuilder.append(str2).append(" = limit ").append(str2).append(" ").append(paramInt1).append(";");
    }
  }
  
  @Override
  public String fetchRowValues()
  {
    return "";
  }
  
  @Override
  public void finish(Row paramRow)
    throws ConnectorException
  {
    // On the first row, map SAQL column names and aliases onto the reported column keys
    if (this.firstPass)
    {
      HashMap localHashMap = this.statementContext.getRowMeta().getColumnMap();
      if (!Strings.isEmpty(this.queryText)) {
        for (ColumnDef localColumnDef : this.columns.getAll())
        {
          String str3 = localColumnDef.getProperty("other:saqlColumnName");
          if (!Strings.isEmpty(str3)) {
            localHashMap.put(Strings.toKey(localColumnDef.getColumnName()), localHashMap.get(Strings.toKey(str3)));
          }
        }
      }
      if (this.queryObject != null) {
        for (CallableExpression localCallableExpression : this.queryObject.getSelectList())
        {
          String str1 = localCallableExpression.getAlias();
          if ((!Strings.isEmpty(str1)) && (localHashMap.containsKey(str1))) {
            localHashMap.put(Strings.toKey(str1), localHashMap.get(str1));
          }
        }
      }
      this.statementContext.getRowMeta().setColumnMap(localHashMap);
      this.firstPass = false;
    }
    this.statementContext.endRow();
  }
}

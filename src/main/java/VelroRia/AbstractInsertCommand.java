/*
 * Turns insert and upsert statements into CSV text for a dataset or lens. initMetadata calls
 * initQuery, which calls initFromStatement; together they read the statement properties, load the
 * target's ids and column metadata, pick a SAQL or SQL builder, and read the field list from the
 * metadata file. appendRow and appendRows then write a header and one quoted line per row, in
 * metadata field order. For upserts, resolveValue fills fields the statement omits from the stored
 * row, found by its unique field and cached in existingRow or rowNotFound until appendValues
 * clears both. Helpers also rewrite dataset names to id/version pairs, build JSON request bodies,
 * add limit clauses and page through GET responses.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Base for commands that write rows as CSV data, using the fields of a
 * metadata file and the columns of a dataset or lens.
 * <p>
 * Each row must have a value for the field marked as unique identifier in
 * the metadata file.
 * </p>
 */
public class AbstractInsertCommand {

  /**
   * Comes from the PageSize property and defaults to 10000.
   */
  protected int pageSize;
  protected Row properties = null;
  protected RequestContext statementContext = null;
  protected Query query = null;
  protected Connection2 connection = null;
  protected Dataset dataset;
  protected String datasetId = "";
  protected String tableName = "";
  protected String lensId = "";
  protected String currentVersionId = "";
  protected TableMetadata columns = null;
  /**
   * A continuation path. fetchAllPages keeps requesting while this is non-empty, so whatever
   * handles each page must clear it on the last one.
   */
  protected String nextUrl;
  protected SaqlQueryTranslator saqlBuilder;
  protected SaqlQueryBuilder sqlBuilder;
  protected String queryLanguage;
  /**
   * Field rows from the metadata file. Their order drives both the CSV header and every value
   * line, so the two always line up.
   */
  protected ArrayList<Row> fields = null;
  /**
   * Label or name of the unique identifier field. No method here assigns it, so it must be set
   * before appendValues checks it or resolveValue looks up a stored row.
   */
  protected String uniqueField;
  /**
   * Per-row upsert cache. After lookupExistingRow, either this is set or rowNotFound is true, and
   * appendValues resets both.
   */
  protected Row existingRow = null;
  protected boolean rowNotFound = false;
  protected ArrayList<String> lookupKeys = new ArrayList<String>();
  /**
   * Passed to Strings.applyPaths together with errorPaths during initFromStatement.
   */
  private String[] messagePaths = new String[] { "/json/[1]/message", "/json/error_description" };
  private String[] errorPaths = new String[] { "/json/[1]/errorCode", "/json/error" };

  /**
   * Decides whether fields are keyed by metadata label or by name. The same key is used to find
   * the table column in appendValues.
   */
  protected boolean useDisplayNames;
  protected String validationMode;

  /**
   * Example: abc becomes 'abc'.
   */
  public static String quote(String value) {
    return "'" + value + "'";
  }

  /**
   * Example: "x, y, " has length 6 and becomes "x, y". Input that Strings.isEmpty treats as empty
   * gives "".
   */
  public static String removeLastTwoChars(String s) {
    return !Strings.isEmpty(s) ? s.substring(0, s.length() - 2) : "";
  }

  /**
   * Must run before anything else. It fills properties, configures the connection, validates
   * ValidationMode and sets queryLanguage and pageSize, which initQuery depends on.
   */
  protected void initFromStatement(RequestContext statementContext) throws ConnectorException {
    this.statementContext = statementContext;

    properties = statementContext.createRow();
    connection = (Connection2)statementContext.getProperty("connection");
    query = (Query)statementContext.getProperty("query");

    // Copy parameter values into the output set
    Strings.applyDefaults(statementContext.getParams(), properties, false);

    // initQuery later overwrites this with the table named in the parsed query.
    tableName = properties.get("tablename");

    Strings.applyPaths(properties, messagePaths, errorPaths);

    // Apply to connection
    ConnectionConfigurer.applyConnectionProperties(connection, properties);

    // Defaults to true when UseDisplayNames is not given.
    useDisplayNames = Strings.toBoolean(properties.get("UseDisplayNames"),
      true);

    // An empty setting means basic. Any value other than none, basic or enhanced is rejected just
    // below.
    validationMode = Strings.defaultIfEmpty(
      properties.get("ValidationMode"),
      "basic");
    if (!Strings.arrayContains(new String[] { "none", "basic", "enhanced" }, validationMode)) {
      throw ErrorFactory.create(
        ErrorCategory.DATA_SOURCE,
        327683,
        "Invalid value for 'ValidationMode'. Please refer to the documentation for supported values.",
        new Object[0]);
    }
    
    // Decides which builder initQuery creates and whether buildQueryJson declares SQL.
    queryLanguage = ApiPaths.getQueryLanguage(connection);
    pageSize = Strings.toInt(properties.get("PageSize"),
      10000);

  }

  /**
   * Reads the metadata file and populates the {@code fields} property.
   */
  protected void initMetadata(RequestContext statementContext) throws ConnectorException {
    // Running initQuery first guarantees that properties and tableName are ready before the
    // location is resolved.
    initQuery(statementContext);
    String metadataLocation = properties.get("MetadataFilesLocation");

    // A relative location is treated as a folder and joined with the table name minus its first
    // eight characters, plus .json. Example: folder meta and table Dataset_Sales give
    // meta/Sales.json.
    if (!Strings.isEmpty(metadataLocation) && Strings.isRelativePath(metadataLocation)) {
      metadataLocation = Strings.joinPath(metadataLocation, tableName.substring(8) + ".json");
    }

    // Checked after the join, so both an empty setting and a missing file fail before anything is
    // read.
    if (Strings.isEmpty(metadataLocation)) {
      throw ErrorFactory.create(327683,
        "Metadata file location required for INSERT statements.", new Object[0]);
    } else if (!Strings.fileExists(metadataLocation)) {
      throw ErrorFactory.create(327683,
        "The metadata file does not exist in {0}.", new Object[] { metadataLocation });
    }

    String metadataJson = FileStore.readFile(this.statementContext, metadataLocation, 2);

    FieldListReader metadataParser = new FieldListReader(statementContext);

    // Fields are taken from the objects/fields array of the metadata JSON.
    metadataParser.configure(null, "/json/objects/fields", true);
    metadataParser.setFilePath(metadataJson);
    fields = metadataParser.getFields();

    // Afterwards properties hold the filtered JSON as metadataString instead of a file location.
    filterMetadataJson(metadataJson);
  }

  /**
   * Used for single-row statements. Values come from the literal defaults of the query's select
   * items, not from a result set.
   */
  protected void appendRow(StringBuilder csvData, boolean checkForUniqueId)
    throws ConnectorException {

    appendHeader(csvData);
    appendValues(csvData, fetchRowValues(), checkForUniqueId);
  }

  /**
   * Maps each select item alias to its literal default as text. Items that are not ColumnItem, or
   * that have no default, map to "", which appendValues writes as an empty cell.
   */
  private Row fetchRowValues() throws ConnectorException {
    Row values = statementContext.createRow();
    List<SelectItem> columns = query.getQueryObject().getSelectItems();

    for (SelectItem column : columns) {
      String fieldName = column.getAlias();
      String fieldValue = "";

      if ((column instanceof ColumnItem) && (column.getDefault() != null)) {
        fieldValue = column.getDefault().getLiteral().asString("");
      }

      values.put(fieldName, fieldValue);
    }

    return values;
  }

  protected void appendRows(StringBuilder csvData, QueryResult results, boolean checkForUniqueId,
    ColumnMapping mapping) throws ConnectorException {

    // The header is written only when the first row arrives, so an empty result appends nothing at
    // all.
    boolean addHeader = true;

    while (results.advance()) {

      if (addHeader) {
        appendHeader(csvData);
        addHeader = false;
      }

      Row values = statementContext.createRow();
      List<String> columnNames = results.getColumnNames();

      for (String columnName : columnNames) {
        int colIndex = results.columnIndex(columnName);

        // With a mapping, the value at position colIndex is stored under the alias of mapping
        // entry colIndex. The mapping entries must therefore follow the result's column order.
        if (mapping != null) {
          values.put(mapping.entries[colIndex].getAlias(), results.valueAt(colIndex));
        } else {
          values.put(columnName, results.valueAt(colIndex));
        }
      }

      appendValues(csvData, values, checkForUniqueId);
    }
  }

  /**
   * Header names are written unquoted. Example: fields Id and Name give "Id,Name\r\n".
   */
  protected void appendHeader(StringBuilder csvData) throws ConnectorException {

    for (int i = 0; i < fields.size(); i++) {
      csvData.append(fields.get(i).get(this.useDisplayNames ? "label" : "name"));
      csvData.append(i < fields.size() - 1 ? "," : "\r\n");
    }
  }

  protected void appendValues(StringBuilder csvData, Response values, boolean checkForUniqueId)
    throws ConnectorException {

    // Checked only when the caller asks. An empty unique value stops the write before any cell of
    // this row is appended.
    if (checkForUniqueId && Strings.isEmpty(values.get(uniqueField))) {
      throw ErrorFactory.create(ErrorCategory.SQL, 393218,
        "A value must be specified for the unique field {0}.", new Object[] { uniqueField });
    }

    for (int i = 0; i < fields.size(); i++) {
      String fieldName = fields.get(i).get(this.useDisplayNames ? "label" : "name");
      String fieldValue = resolveValue(values, fieldName);
      // Every metadata field must also exist as a table column, because the column's SQL type
      // decides the date handling below.
      int fieldType = columns.getColumn(fieldName).getType();

      // Date and timestamp values are written with the field's format
      if ((fieldType == 91) || (fieldType == 93)) {
        if (!Strings.isEmpty(fieldValue)) {
          String fieldFormat = fields.get(i).get("format");

          // Non-empty values are parsed and rewritten with the metadata field's own format string,
          // so the CSV carries dates in the format the metadata declares.
          fieldValue = DateValue.parse(fieldValue, false, true).format(fieldFormat);
        }
      }

      // Values are wrapped in double quotes with inner quotes doubled. Example: say "hi" becomes
      // "say ""hi""". An empty value leaves an empty cell between the commas.
      if (!Strings.isEmpty(fieldValue)) {
        csvData.append("\"" + Strings.replace(fieldValue, "\"", "\"\"") + "\"");
      }

      csvData.append(i < (fields.size() - 1) ? "," : "\r\n");
    }

    // Clearing the cache makes resolveValue look up the next row afresh.
    existingRow = null;
    rowNotFound = false;
  }

  /**
   * Runs a temporary SELECT on the unique field by swapping the context's query property, then
   * restores it. Only the first matching row is kept.
   */
  protected void lookupExistingRow(String uniqueFieldValue) throws ConnectorException {
    Object originalQuery = statementContext.getProperty("query");
    String lookupQuery = "SELECT * FROM [{0}] WHERE [{1}]='{2}'";
    // Single quotes in the value are doubled. Example: O'Neil becomes 'O''Neil' in the WHERE
    // clause.
    Query q = Query.parse(Strings.formatArgs(lookupQuery,
      new String[] { tableName, uniqueField, Strings.replace(uniqueFieldValue, "'", "''") }));
    statementContext.setProperty("query", q);

    SaqlQueryBuilder2 sqlGen = new SaqlQueryBuilder2();
    Row[] rows = this.statementContext.executeQuery(sqlGen, properties);
    // Restored before the rows are inspected, so later calls see the statement's own query again.
    statementContext.setProperty("query", originalQuery);

    if (rows.length == 0) {
      rowNotFound = true;
    } else {
      existingRow = rows[0];
    }
  }

  /**
   * For inserts the value comes straight from the row. For upserts, a value given in the statement
   * wins; otherwise the stored row's value is used, or "" when no stored row matches.
   */
  protected String resolveValue(Response values, String fieldName) throws ConnectorException {
    String fieldValue = "";

    if (query.getStatementType() == StatementType.UPSERT) {
      String[] columnNames = values.keys();

      for (String columnName : columnNames) {
        if (Strings.equalsIgnoreCase(columnName, fieldName) &&
          (values.countValues(fieldName) != 0)) {
          return values.get(fieldName);
        }
      }

      // At most one lookup per row, because either existingRow or rowNotFound stays set until
      // appendValues clears them.
      if (!rowNotFound && (existingRow == null)) {
        lookupExistingRow(values.get(uniqueField));
      }

      if (rowNotFound) {
        fieldValue = "";
      } else {
        fieldValue = this.existingRow.get(fieldName);
      }
    } else {
      fieldValue = values.get(fieldName);
    }

    return fieldValue;
  }

  /**
   * Zero or several fields flagged isUniqueId raise an error. Otherwise the label or name of the
   * single flagged field is returned.
   */
  protected String findUniqueFieldName(ArrayList<Row> fields) throws ConnectorException {
    String uniqueFieldName = null;

    int uniqueFields = 0;
    for (Row field : fields) {
      if (Strings.toBoolean(field.get("isUniqueId"), false)) {
        uniqueFields++;
        uniqueFieldName = field.get(useDisplayNames ? "label" : "name");
      }
    }

    if (uniqueFields != 1) {
      throw ErrorFactory.create(ErrorCategory.SQL, 393220,
        "The metadata file must contain one (and only one) field with a unique identifier.",
        new Object[0]);
    }

    return uniqueFieldName;
  }

  /**
   * Reads the dataset id (id, else other:id) and the lens id (other:lensId, else lensId). A
   * current version id is read only when there is no lens.
   */
  protected void initQuery(RequestContext statementContext) throws ConnectorException {
    initFromStatement(statementContext);

    if (query == null) {
      throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Statement is empty.", new Object[0]);
    }

    tableName = query.getQueryObject().getTableName();
    dataset = ConfigParser.loadDataset(statementContext, tableName, true);

    datasetId = dataset.getProperty("id");
    datasetId = Strings.isEmpty(datasetId) ? dataset.getProperty("other:id") :
        datasetId;
    lensId = dataset.getProperty("other:lensId");
    lensId = Strings.isEmpty(lensId) ? dataset.getProperty("lensId") : lensId;

    if (Strings.isEmpty(lensId)) {
      currentVersionId = dataset.getProperty("other:currentVersionId");
    }

    try {
      columns = ConfigParser.loadTableMetadata(connection, tableName);
    } catch (ConnectorException ex) {
      // The generic column error is reworded to explain that an empty dataset or lens has no
      // columns. Any other error is rethrown unchanged.
      if (Strings.matchesMessage(ex.getMessage(),
        Strings.format("Unable to retrieve columns for table [{0}].", tableName), false)) {
        throw ErrorFactory.create(
          ErrorCategory.METADATA,
          0,
          "Unable to retrieve columns for table [{0}] because the Dataset or Lens contains no records.",
          new Object[] { tableName });
      } else {
        throw ex;
      }
    }

    // Only SAQL and SQL are accepted, so exactly one of saqlBuilder and sqlBuilder is set when
    // this method returns.
    if (Strings.equalsIgnoreCase(queryLanguage, "SAQL")) {
      saqlBuilder = new SaqlQueryTranslator();
      saqlBuilder.setTableMetadata(columns);
    } else if (Strings.equalsIgnoreCase(queryLanguage, "SQL")) {
      sqlBuilder = new SaqlQueryBuilder();
      sqlBuilder.setCatalog(columns);
    } else {
      // Unsupported query language
      throw ErrorFactory.create(
        327683,
        "{0} is not a valid value for QueryLanguage. Please set this property to either SAQL or SQL.",
        new Object[] { queryLanguage });
    }
  }

  /**
   * Each escaped, quoted name such as \"Sales\" becomes \"abc/v1\" for id abc and version v1.
   * Cached subquery rows are used when present; otherwise the dataset is loaded. Newlines are
   * stripped from the result.
   */
  protected String replaceDatasetRefs(String q, String[] datasetNames,
    Hashtable<String, Row> subqueryResults) throws ConnectorException {

    for (String name : datasetNames) {
      String id = "", versionId = "";
      String key = Strings.toKey("Dataset_" + name);

      if (subqueryResults.containsKey(key)) {
        Row row = subqueryResults.get(key);
        id = row.get("id");
        id = Strings.isEmpty(id) ? row.get("other:id") : id;
        versionId = row.get("other:currentVersionId");
      } else {
        Dataset ds = ConfigParser.loadDataset(statementContext, "Dataset_" +
            name, false);
        id = ds.getProperty("id");
        id = Strings.isEmpty(id) ? ds.getProperty("other:id") : id;
        versionId = ds.getProperty("other:currentVersionId");
      }

      q = Strings.replace(q, "\\\"" + name + "\\\"", "\\\"" + id + "/" + versionId + "\\\"");
    }

    return Strings.replace(q, "\n", "");
  }

  /**
   * Names come from the comma-separated other:datasetName property. The empty cache means every
   * dataset is loaded.
   */
  protected String replaceAllDatasetRefs(String q) throws ConnectorException {
    String[] names = Strings.split(dataset.getProperty("other:datasetName"),
        ",");

    return replaceDatasetRefs(q, names, new Hashtable<String, Row>());
  }

  /**
   * The first request goes to baseurl plus url, or plus nextUrl if that is already set; each later
   * request goes to baseurl plus nextUrl.
   */
  protected void fetchAllPages(String url, String xpath, StatementExecutor executor)
    throws ConnectorException {

    boolean morePages = true;

    do {
      properties.put("url", properties.get("baseurl") + (Strings.isEmpty(nextUrl) ? url : nextUrl));
      properties.put("requestType", "GET");

      // Set the repeat xpath
      properties.put("repeatElementXPath", xpath);

      statementContext.run(new JsonResponseParser(), properties, executor);

      morePages = !Strings.isEmpty(nextUrl);

    } while (morePages);
  }

  /**
   * Keeps only the 'objects' node of the metadata file JSON and stores the
   * result in the properties.
   *
   * @param metadataJson
   *          The metadata file in JSON format
   * @throws ConnectorException
   *           An error occurred parsing the JSON.
   */
  protected void filterMetadataJson(String metadataJson) throws ConnectorException {
    // The first element of the parsed tree is the root. Its children are cut down to the first
    // node named objects, or to nothing when there is none.
    Vector tree = new JsonParser().parse("/json", "JSON", metadataJson, true);
    Vector objectsNodeVector = new Vector();

    for (JsonNode node : ((JsonNode)tree.get(0)).children) {
      if (Strings.equalsIgnoreCase(node.name, "objects")) {
        objectsNodeVector.add(node);
        break;
      }
    }

    ((JsonNode)tree.get(0)).children = objectsNodeVector;

    String filteredMetaJson = JsonTreeSerializer.serialize(tree, false);

    properties.put("MetadataFilesLocation", (String)null);
    properties.put("metadataString", filteredMetaJson);
  }

  /**
   * Builds the JSON request body for a query.
   *
   * @param query
   *          The query or expression to be formatted
   * @param isSoql
   *          Indicates if the query language should be sent as SQL
   * @return The query formatted as JSON
   * @throws ConnectorException
   *           An error occurred formatting the query
   */
  protected String buildQueryJson(String query, boolean isSoql) throws ConnectorException {
    // SQL is declared only when the connection uses SQL and the caller passes true. Otherwise the
    // body carries just the escaped query.
    boolean useSoqlQueryLanguage = Strings.equalsIgnoreCase(queryLanguage, "SQL") && isSoql;
    JsonBuilder jb = new JsonBuilder();
    String queryEscaped = Strings.escapeJson(query);

    jb.setIncludeLanguage(useSoqlQueryLanguage);
    jb.put("/json/query", queryEscaped, ValueTypes.JSON_STRING);

    if (useSoqlQueryLanguage) {
      jb.put("/json/queryLanguage", "SQL", ValueTypes.JSON_STRING);
    }

    return jb.toString();
  }

  /**
   * Takes the last non-empty statement and the field name before its '='. If that statement
   * mentions limit, it is replaced; if the final piece is empty, a limit statement is appended;
   * otherwise the query is left as is. Example: "q = limit q 100" with isIncremental false becomes
   * "q = limit q 1".
   */
  protected String appendLimitClause(String query, boolean isIncremental) throws ConnectorException {
    String[] parts = Strings.split(query, ";");
    boolean endsInSemicolon = query.endsWith(";");
    String lastFilter = parts[parts.length - 1 - (endsInSemicolon ? 1 : 0)];
    lastFilter = Strings.isEmpty(lastFilter) ? parts[parts.length - 2 - (endsInSemicolon ? 1 : 0)] :
        lastFilter;

    String fieldName = Strings.split(lastFilter, "=")[0].trim();
    String limitClause = fieldName + " = limit " + fieldName;
    String rowCount = isIncremental ? properties.get("RowScanDepth") : "1";

    if (lastFilter.contains("limit") && !lastFilter.contains("'limit'")) {
      return Strings.replace(query, lastFilter, limitClause + " " + rowCount + "");
    } else if (Strings.isEmpty(parts[parts.length - 1 - (endsInSemicolon ? 1 : 0)])) {
      return query + (!endsInSemicolon ? ";" : "") + limitClause + " " + rowCount + ";";
    } else {
      // The last statement is not empty: leave the query unchanged
      return query;
    }
  }

}

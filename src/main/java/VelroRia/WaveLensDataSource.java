/*
 * Reads column metadata for a dataset or lens table from a JSON query API and registers each
 * column on the statement context. initialize loads the dataset definition, then either fetches
 * the dataset version's dimension, measure and date fields, or runs the lens query and takes its
 * field names. Rows reach handleResponse, and the flags repeating, firstBatch and fieldsLoaded
 * tell it which stage a row belongs to. After each request, runQuery may post a generated query
 * that samples rows or metadata to learn column types. emitColumnMetadata runs last, once aliases
 * and types are gathered.
 */
package VelroRia;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class WaveLensDataSource extends AbstractInsertCommand
    implements StatementExecutor, ExportTask {
  /**
   * Gets sample values per column name from returned records to infer a type; read only when
   * rowScan is set.
   */
  private final ColumnTypeDetector columnTypes = new ColumnTypeDetector();
  private boolean fieldsLoaded = false;
  /**
   * True only while sendRequest runs a lens query, so handleResponse sends those rows to
   * collectFields.
   */
  private boolean repeating = false;
  /**
   * Makes only the first lens-query row define the aliases.
   */
  private boolean firstBatch = false;
  /**
   * Maps each field name to a display name kept unique by usedAliases; its sorted keys set the
   * order of the generated query and of the emitted columns.
   */
  private final Hashtable aliasMap = new Hashtable();
  private final HashSet<String> usedAliases = new HashSet<>();
  private final Hashtable dimensionFields = new Hashtable();
  private final Hashtable measureFields = new Hashtable();
  /**
   * Date-part field name to an extract expression such as YEAR from "parentField".
   */
  private final Hashtable<String, String> extractExpressions = new Hashtable();
  /**
   * Column name to "double" or "string", taken from the query's metadata columns.
   */
  private final Hashtable<String, String> metadataTypes = new Hashtable();
  private final boolean directQuery;
  /**
   * SAQL text that is posted, which may carry an appended limit clause that saqlText lacks. If it
   * is empty, runQuery builds and posts its own query.
   */
  private String lensQuery = "";
  private String saqlText = "";
  private boolean rowScan = true;
  private boolean simpleNames = false;
  private boolean readOnly;

  @Override
  public String getCommandText() {
    return null;
  }

  public WaveLensDataSource() {
    this(null, false);
  }

  public WaveLensDataSource(Dataset dataset, boolean directQuery) {
    this.dataset = dataset;
    this.directQuery = directQuery;
  }

  @Override
  public void initialize(RequestContext request) throws ConnectorException {
    initFromStatement(request);

    // Normalized first, because the name is used both as the dataset lookup key and inside
    // generated SAQL.
    this.tableName = Strings.normalizeName(this.tableName);

    if (this.dataset == null)
      this.dataset = ConfigParser.loadDataset(request, this.tableName, true);
    // A VIEW dataset marks every emitted column read-only.
    this.readOnly = Strings.equalsIgnoreCase(this.dataset.getType(), "VIEW");
    this.datasetId = this.dataset.get("other:id");
    this.lensId = this.dataset.get("other:lensId");
    // Row scanning is used only when TypeDetectionScheme equals RowScan, ignoring case. Otherwise
    // types come from the metadata columns of the query result.
    this.rowScan =
        Strings.equalsIgnoreCase(this.properties.get("TypeDetectionScheme"), "RowScan");

    this.simpleNames =
        Strings.toBoolean(this.properties.get("UseSimpleNames"), true);

    // With no lensQuery property, the dataset version definition is fetched; its dimensions,
    // measures and dates become the fields. Otherwise the SAQL comes from the lens or from the
    // property itself.
    if (Strings.isEmpty(this.dataset.get("other:lensQuery"))) {
      this.currentVersionId = this.dataset.get("other:currentVersionId");
      sendRequest(
          "/xmdMain", "GET",
          ApiPaths.forConnection(connection)
              + "datasets/" + this.datasetId + "/versions/" + this.currentVersionId,
          false);
    } else {
      // The value "retrieve" asks for the lens's stored SAQL. With directQuery the property text
      // is used verbatim, without dataset-reference replacement, and "retrieve" gets no special
      // meaning.
      if (!this.directQuery && (Strings.equalsIgnoreCase(this.dataset.get("other:lensQuery"), "retrieve")))
        this.saqlText =
            replaceAllDatasetRefs(fetchLensSaql(this.lensId, this.tableName));
      else
        this.saqlText = !this.directQuery
            ? replaceAllDatasetRefs(this.dataset.get("other:lensQuery"))
            : this.dataset.get("other:lensQuery");
      this.lensQuery = this.saqlText;

      sendRequest(
          "/json/results/records", "POST",
          ApiPaths.forProperties(this.properties) + "query", true);
    }

    // Must come after the requests above, since it reads the aliases and types that handleResponse
    // collected.
    emitColumnMetadata();
  }

  /**
   * Returns the lens's SAQL with each double quote escaped as \" so it can sit inside JSON
   * postdata. Returns "" when no row comes back, when saql_query is empty, or when an
   * aggregateflex query is present.
   */
  private String fetchLensSaql(String lensId, String lensName)
      throws ConnectorException {
    this.properties.set("requestType", "GET");
    this.properties.set("repeatElementXPath", "/json/state/steps/");
    this.properties.set(
        "url",
        this.properties.get("baseurl") + ApiPaths.forProperties(this.properties) + "lenses/" + lensId);
    try {
      Row[] lensDef = this.statementContext.fetchRows(new JsonResponseParser(), this.properties);

      if (lensDef.length > 0) {
        String lensQuery = lensDef[0].get("saql_query");
        String lensQueryQuery = lensDef[0].get("aggregateflex_query_query");
        return Strings.isEmpty(lensQuery) || !Strings.isEmpty(lensQueryQuery)
            ? ""
            : Strings.replace(
                Strings.cleanQuery(lensQuery), "\"",
                "\\\"");
      }
    } catch (ConnectorException ce) {
      // Request failures are rethrown as non-recoverable metadata errors naming the lens and its
      // id.
      throw ErrorFactory.wrap(
              ce, ErrorCategory.METADATA, 0,
              "The [{0}] lens with id : {1} could not be exposed as a VIEW. ERROR: {2}",
              lensName, lensId, Strings.getMessage(ce))
          .setRecoverable(false);
    }

    return "";
  }

  /**
   * Points the shared properties at one endpoint and runs it, passing each row to handleResponse.
   * runQuery then decides on the follow-up type query.
   */
  private void sendRequest(
      String repeatPath, String method, String path,
      boolean substituteDatasetRefs)
      throws ConnectorException {
    // Stays true during execute so rows count as lens results. It is reset afterwards so the rows
    // of the follow-up query take the definition and type path.
    this.repeating = substituteDatasetRefs;

    this.properties.set("url", this.properties.get("baseurl") + path);
    this.properties.set("repeatElementXPath", repeatPath);
    this.properties.set("requestType", method);

    if (this.repeating) {
      this.firstBatch = true;

      // Direct queries are posted unchanged; other queries get a limit clause that depends on
      // rowScan.
      if (!this.directQuery)
        this.lensQuery = appendLimitClause(this.lensQuery, this.rowScan);
      this.properties
          .set("postdata", buildQueryJson(this.lensQuery, this.directQuery));
    }
    this.statementContext
        .execute(new JsonResponseParser(), this.properties, this, null);
    this.repeating = false;

    runQuery();
  }

  @Override
  public void handleResponse(Row values) throws ConnectorException {
    if (this.repeating)
      collectFields(values);
    else
      parseFieldDefinitions(values);
  }

  private void collectFields(Row values)
      throws ConnectorException {
    // From the first row, every name except the repeat-element marker becomes an alias of itself;
    // later rows only add type samples.
    if (this.firstBatch) {
      String[] fieldNames = values.getNames();
      for (String name : fieldNames) {
        if (!Strings.equalsIgnoreCase("json:repeatelementname", name)) {
          addAlias(name, name);
        }
      }
      this.firstBatch = false;
    }
    collectColumnTypes(values);
  }

  private void parseFieldDefinitions(Row values)
      throws ConnectorException {
    // Once runQuery has set fieldsLoaded, rows come from the sampling query and only feed type
    // collection.
    if (this.fieldsLoaded) {
      collectColumnTypes(values);
    } else {
      String[] dimFields = values.findNames("dimensions*_field");
      String[] msrFields = values.findNames("measures*_field");
      String[] dtFields = values.findNames("dates*_fields*");

      for (String dim : dimFields) {
        // For a key such as dimensions_1_field the prefix is dimensions_1_, so the label is read
        // from dimensions_1_label.
        String dimNum = dim.substring(0, dim.indexOf("field"));
        addAlias(
            values.get(dim), values.get(dimNum + "label"));
        // Only membership matters; it marks the column as a dimension when metadata is emitted.
        this.dimensionFields.put(values.get(dim), "");
      }

      for (String msr : msrFields) {
        String msrNum = msr.substring(0, msr.indexOf("field"));
        addAlias(
            values.get(msr), values.get(msrNum + "label"));
        this.measureFields.put(values.get(msr), "");
      }

      for (String dtF : dtFields) {
        // The fullField entry is the parent column, not a date part, so it gets no expression.
        if (Strings.equalsIgnoreCase(dtF.substring(dtF.lastIndexOf("_") + 1), "fullField")) {
          continue;
        }
        // For a key dates_0_fields_year the prefix is dates_0_fields_ and the part is year, giving
        // YEAR from "P" where P is read from dates_0_fields_fullField. An unknown part throws in
        // toDateFieldConstant.
        String dtFNum = dtF.substring(0, dtF.lastIndexOf("_") + 1);
        String field = values.get(dtF);
        String datePart =
            toDateFieldConstant(dtF.substring(dtF.lastIndexOf("_") + 1));
        String parentField = values.get(dtFNum + "fullField");
        String expr = datePart + " from " + ("\"" + parentField + "\"");
        this.extractExpressions.put(field, expr);
      }
    }
  }

  private void collectColumnTypes(Row values)
      throws ConnectorException {
    String[] columns = values.getNames();
    String elementName = values.get("json:repeatElementName");

    // Rows of the records element give sample values for every column. Rows of the columns element
    // give a declared type: numeric becomes double, anything else string. The dupe: keys are the
    // fallback for name and type.
    if (Strings.equalsIgnoreCase(elementName, "records")) {
      for (String column : columns) {
        this.columnTypes.addValue(column, values.get(column));
      }
    } else {
      if (Strings.equalsIgnoreCase(elementName, "columns")) {
        String columnName =
            Strings.coalesce(
                values.get("name"), values.get("dupe:name"));
        String columnType =
            Strings.equalsIgnoreCase(
                    Strings.coalesce(
                        values.get("type"), values.get("dupe:type")),
                    "numeric")
                ? "double"
                : "string";
        this.metadataTypes.put(columnName, columnType);
      }
    }
  }

  private void addAlias(String columnAlias, String displayName) {
    // Two fields with the same label get distinct names, because usedAliases holds every name used
    // so far and nothing in this class clears it.
    displayName = Strings.makeUnique(this.usedAliases, displayName, true);
    this.aliasMap.put(columnAlias, displayName);
  }

  /**
   * Marks definitions as loaded, so later rows only feed type collection, then generates a query
   * only when no lens query text exists.
   */
  private void runQuery()
      throws ConnectorException {
    this.fieldsLoaded = true;

    if (Strings.isEmpty(this.lensQuery)) {
      postQuery(buildSaqlQuery());
    }
  }

  /**
   * With table T, dataset D, version V and RowScanDepth 100, this builds T = load \"D/V\";T =
   * foreach T generate a as A, ...;T = limit T 100, with each name quoted. Without rowScan the
   * limit is 1, since only metadata columns are read. The quotes are pre-escaped because postQuery
   * puts the text into JSON as-is.
   */
  private String buildSaqlQuery()
      throws ConnectorException {
    String rowSize =
        this.rowScan
            ? this.properties.get("RowScanDepth")
            : "1";
    String rowScanText = this.tableName + " = limit " + this.tableName + " " + rowSize;
    String lensQuery =
        this.tableName + " = load \\\"" + this.datasetId + "/" + this.currentVersionId + "\\\";";

    StringBuilder foreachClause = new StringBuilder();

    String[] fieldAliases = Strings.sortedKeys(this.aliasMap, true);
    for (String fieldAlias : fieldAliases) {
      // The inherited useDisplayNames flag picks the label or the raw field name as the output
      // column name.
      String displayName =
          this.useDisplayNames
              ? (String) this.aliasMap.get(fieldAlias)
              : fieldAlias;

      if (foreachClause.length() > 0) foreachClause.append(", ");
      foreachClause
          .append(
              AbstractInsertCommand.quote(fieldAlias))
          .append(" as ")
          .append(
              AbstractInsertCommand.quote(displayName));
    }

    String rowScanQueryText =
        this.tableName + " = foreach " + this.tableName + " generate " + foreachClause + ";";
    return lensQuery + rowScanQueryText + rowScanText;
  }

  private void postQuery(String queryText)
      throws ConnectorException {
    this.properties.set("requestType", "POST");
    // With rowScan, both records and metadata columns are repeat elements; otherwise only metadata
    // columns, matching the two branches in collectColumnTypes.
    this.properties.set(
        "repeatElementXPath",
        this.rowScan
            ? "/json/results/records;/json/results/metadata/columns"
            : "/json/results/metadata/columns");
    this.properties.set(
        "url", this.properties.get("baseurl") + ApiPaths.forConnection(this.connection) + "query");
    this.properties.set("postdata", "{\"query\": \"" + queryText + "\"}");

    this.statementContext.executeQuery(new JsonResponseParser(), this.properties, this);
  }

  private void emitColumnMetadata()
      throws ConnectorException {
    // An explicit PrimaryKeyIdentifier wins; otherwise the metadata field flagged isuniqueId, or
    // null.
    String primaryKey =
        Strings.coalesce(
            this.properties.get("PrimaryKeyIdentifier"),
            findUniqueIdField());

    String[] fieldAliases = Strings.sortedKeys(this.aliasMap, true);
    for (int i = 0; i < fieldAliases.length; i++) {
      String fieldAlias = fieldAliases[i];
      String columnName = this.useDisplayNames ? (String) this.aliasMap.get(fieldAlias) : fieldAlias;
      // With simple names, a dotted field is exposed under the name from Strings.simpleName while
      // the full name is kept as saqlColumnName. columnName still holds the alias or label used
      // for the type and key lookups.
      if (this.simpleNames && fieldAlias.contains(".")) {
        this.statementContext.setColumnProperty("other:saqlColumnName", fieldAlias);
        this.statementContext.setColumnProperty("columnname", Strings.simpleName(fieldAlias));
      } else if (this.useDisplayNames) {
        columnName = (String) this.aliasMap.get(fieldAlias);
        this.statementContext.setColumnProperty("other:saqlColumnName", fieldAlias);
        this.statementContext.setColumnProperty("columnname", columnName);
      } else {
        this.statementContext.setColumnProperty("columnname", fieldAlias);
      }

      this.statementContext.setColumnProperty("tablename", this.tableName);
      this.statementContext.setColumnProperty("BaseCatalogName", this.connection.getCatalog());
      this.statementContext.setColumnProperty("SchemaName", this.connection.getSchema());
      this.statementContext.setColumnProperty("other:internalname", "/" + fieldAlias);

      // Looked up by columnName, which is the label when useDisplayNames is set, the same name the
      // sampling query generated.
      this.statementContext.setColumnProperty("DataTypeName", getColumnType(columnName));

      this.statementContext.setColumnProperty("IsStandardColumn", Strings.valueOf(false));

      if (this.dimensionFields.containsKey(fieldAlias)) {
        this.statementContext.setColumnProperty("other:colIsDimension", "true");
        this.statementContext.setColumnProperty("other:OLAPType", "DimensionAttribute");
      } else if (this.measureFields.containsKey(fieldAlias))
        this.statementContext.setColumnProperty("other:OLAPType", "Measure");

      if (this.extractExpressions.containsKey(fieldAlias))
        this.statementContext.setColumnProperty(
            "other:extractValue", this.extractExpressions.get(fieldAlias));

      if (this.metadataTypes.containsKey(columnName))
        this.statementContext.setColumnProperty("other:metadataType", this.metadataTypes.get(columnName));

      // The lens query text is attached to the first column only.
      if (i == 0)
        this.statementContext.setColumnProperty("other:lensQuery", Strings.normalizeText(this.saqlText));

      if (Strings.equalsIgnoreCase(primaryKey, columnName))
        this.statementContext.setColumnProperty("IsKey", "true");

      if (this.readOnly)
        this.statementContext.setColumnProperty("IsReadOnly", "true");

      this.statementContext.addColumn();
    }

    // Empties the alias map after the columns are added; usedAliases is not cleared here.
    this.aliasMap.clear();
  }

  private String findUniqueIdField() {
    try {
      String metadataPath =
          this.properties.get("MetadataFilesLocation");

      // For a directory, the file name is the table name without its first 8 characters, plus
      // .json.
      if (!Strings.isEmpty(metadataPath) && Strings.isDirectory(metadataPath))
        metadataPath =
            Strings.combinePath(
                metadataPath,
                this.tableName.substring(8) + ".json");

      // Falls back to the inline metadataString property when no metadata file exists.
      String metadataString =
          !Strings.isEmpty(metadataPath) && Strings.fileExists(metadataPath)
              ? FileStore.readText(this.statementContext, metadataPath, 2)
              : this.properties.get("metadataString");

      JsonRowReader fieldExtractor = new JsonRowReader(this.statementContext);
      fieldExtractor.configure(
          null, "/json/objects/fields", true);
      fieldExtractor.parse(metadataString);
      this.fields = fieldExtractor.getRows();

      Iterator iterator = this.fields.iterator();
      while (iterator.hasNext()) {
        Row field = (Row) iterator.next();
        if (Strings.toBoolean(field.get("isuniqueId"), false))
          return field.get("name");
      }
    } catch (Exception ex) {
      // Any failure, such as an unreadable file, bad JSON or a table name shorter than 8
      // characters, yields null, so no column is marked as key.
      return null;
    }
    return null;
  }

  private String getColumnType(String columnName) {

    String dataTypeName = null;

    if (this.rowScan) {
      dataTypeName = this.columnTypes.getType(columnName);
      // Integer samples are widened to double. Without rowScan the type comes from the metadata
      // map and is null for a column it lacks.
      if (Strings.equalsIgnoreCase(dataTypeName, "integer")) dataTypeName = "double";
    } else {
      dataTypeName = this.metadataTypes.get(columnName);
    }

    return dataTypeName;
  }

  private String toDateFieldConstant(String dateField)
      throws WrappedException {
    if (Strings.equalsIgnoreCase(dateField, "day")) return "DAY";
    if (Strings.equalsIgnoreCase(dateField, "epochDay")) return "EPOCH_DAY";
    if (Strings.equalsIgnoreCase(dateField, "epochSecond")) return "EPOCH";
    if (Strings.equalsIgnoreCase(dateField, "fiscalMonth")) //$NON-NLS-1$
      return "FISCAL_MONTH";
    if (Strings.equalsIgnoreCase(dateField, "fiscalQuarter")) //$NON-NLS-1$
      return "FISCAL_QUARTER";
    if (Strings.equalsIgnoreCase(dateField, "fiscalWeek")) //$NON-NLS-1$
      return "FISCAL_WEEK";
    if (Strings.equalsIgnoreCase(dateField, "fiscalYear")) //$NON-NLS-1$
      return "FISCAL_YEAR";
    if (Strings.equalsIgnoreCase(dateField, "hour")) //$NON-NLS-1$
      return "HOUR";
    if (Strings.equalsIgnoreCase(dateField, "minute")) //$NON-NLS-1$
      return "MINUTE";
    if (Strings.equalsIgnoreCase(dateField, "month")) //$NON-NLS-1$
      return "MONTH";
    if (Strings.equalsIgnoreCase(dateField, "quarter")) //$NON-NLS-1$
      return "QUARTER";
    if (Strings.equalsIgnoreCase(dateField, "second")) //$NON-NLS-1$
      return "SECOND";
    if (Strings.equalsIgnoreCase(dateField, "week")) //$NON-NLS-1$
      return "WEEK";
    if (Strings.equalsIgnoreCase(dateField, "year")) { //$NON-NLS-1$
      return "YEAR";
    } else {
      // An unknown date part aborts with a non-recoverable error, which fails the whole
      // initialize.
      throw ErrorFactory.create(
              0, "Invalid date field '" + dateField + "'.")
          .setRecoverable(false);
    }
  }
}

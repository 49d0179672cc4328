/*
 * Deletes rows from a dataset by sending a CSV of unique identifiers, plus metadata trimmed to
 * that one field, through a DatasetUploadOperation whose Operation property is Delete. execute
 * resolves and reads the metadata JSON, prepareMetadata and keepUniqueIdField reduce it and fill
 * uniqueIdField, and appendHeader and appendValues then shape the CSV text. With a select clause,
 * identifiers come from that query's rows, and the upload responses gathered by onRow become the
 * returned JobId results.
 */
package VelroRia;

import java.util.Vector;

public class CsvDeleteOperation extends AbstractQueryBuilder
	implements Visitor, Listener {

	/**
	 * Set by keepUniqueIdField to the name, or the label when display names are used, of the sole
	 * field marked isUniqueId; it serves as the CSV header and as the key for each value.
	 */
	private String uniqueIdField;
	private Vector<Response> rows = new Vector<Response>();
	/**
	 * True only when the statement has a select clause. It is set in execute before any CSV is
	 * built, since appendValues and onRow both branch on it.
	 */
	private boolean jobMode;
	private Connection4 connection2;

	@Override
	public void execute(RequestContext requestContext)
		throws QueryException {
		initQuery(requestContext);

		// A directory is turned into a per-table path: the table name minus its first eight
		// characters, plus .json. The same trimmed name is later sent as DataSetName.
		String metadataLoc = properties
			.getProperty("MetadataFilesLocation");
		if (!StringUtil.isNullOrEmpty(metadataLoc) && StringUtil.isDirectory(metadataLoc)) {
			metadataLoc = StringUtil.combinePath(metadataLoc, 
					tableName.substring(8) + ".json");
		}

		if (StringUtil.isNullOrEmpty(metadataLoc)) {
			throw ErrorFactory.createError(
					327683, "Metadata file location required for INSERT statements.",
					new Object[] {});
		}

		if (!StringUtil.fileExists(metadataLoc)) {
			throw ErrorFactory.createError(
					327683, "The metadata file does not exist in {0}.",
					new Object[] { metadataLoc });
		}

		// Parse the metadata file so we know what format to use
		final String content = FileStore
			.readFile(this.statementContext, metadataLoc, 2);
		StringBuilder sb = new StringBuilder();

		// Must precede the CSV building below, which reads the uniqueIdField this sets.
		prepareMetadata(content);

		// Execute the query
		jobMode = false;
		String selectQuery = "";
		if (query.getQueryInfo().getSelectClause() != null) {
			jobMode = true;
			selectQuery = query.getQueryInfo().getSelectClause().toSql();
		}
		else {
			properties.setProperty("AsyncBulkOperation", "false");
		}

		if (jobMode) {
			connection2 = this.connection.openConnection();
			QueryResult fullResultSet;
			// Any failure while parsing or running the select text is rewrapped by
			// ExceptionUtil.wrap.
			try {
				fullResultSet = connection2.executeQuery(FieldDescriptor
					.parse(selectQuery).getQuery());
			}
			catch (Exception e) {
				throw ExceptionUtil
					.wrap((Throwable) e);
			}
			// Iterate through the full result set and serialize to
			// CSV format
			appendRows(sb, fullResultSet, false, null);
		}
		else {
			appendRow(sb, false);
		}

		properties.setProperty("csvString", sb.toString());
		properties.setProperty("DataSetName", tableName.substring(8));
		properties.setProperty("Operation", "Delete");
		final DatasetUploadOperation op = new DatasetUploadOperation();
		statementContext.executeOperation(op, properties, this);

		if (jobMode) {
			ColumnInfo[] jobColumnInfo = new ColumnInfo[1];
			jobColumnInfo[0] = new ColumnInfo(
					"JobId", 12, 30);
			ConfigParser.fillResults(jobColumnInfo,
					connection2, rows);
		}
	}

	@Override
	public String fetchRowValues() {
		return null;
	}

	@Override
	public void onRow(Response data)
		throws QueryException {
		// Every response is kept, but only job mode rewrites it. An unparseable success counts as
		// false, giving Success False and AffectedRows 0, and JobId is copied from id only when id
		// is non-empty.
		rows.add(data);

		if (jobMode) {
			final String jobId = data.getValue("id");
			final boolean success = StringUtil
				.parseBoolean(
						data.getValue("success"),
						false);
			data.setValue("Success",
					(success) ? "True" : "False");
			data.setValue("AffectedRows",
					((success) ? "1" : "0"));

			if (!StringUtil.isNullOrEmpty(jobId)) {
				data.setValue("JobId", jobId);
			}
		}
	}

	@Override
	protected void appendHeader(
			StringBuilder sb) {
		// Append the header
		sb.append(uniqueIdField).append("\r\n");
	}

	@Override
	protected void appendValues(
			StringBuilder sb,
			Response resp,
			boolean constantCols)
		throws QueryException {
		// Append the values
		String value = resp.getValue(uniqueIdField);
		if (!jobMode) {
			value = ConfigParser
				.findValue(
						(ExpressionArg) query.getQueryInfo()
							.getExpression(),
						uniqueIdField);
		}
		sb.append("\"" + StringUtil
			.replace(value, "\"", "\"\"") + "\"").append("\r\n");
	}

	private void prepareMetadata(String content)
		throws QueryException {
		// Keeps only the first child named objects under the first root node, leaving no children
		// if none exists. metadataString then replaces the file location for the upload.
		Vector<JsonNode> tree = new JsonParser().parse(
				"/json", "JSON", content, true);

		Vector<JsonNode> objects = new Vector<JsonNode>();
		for (JsonNode node : tree.get(0).children) {
			if (StringUtil.isEqual(node.name,
					"objects")) {
				objects.add(node);
				break;
			}
		}
		tree.get(0).children = objects;

		// Filter out everything but the unique identifier
		keepUniqueIdField(tree);

		// Save the metadata for reuse by the delete operation
		final String string = JsonTreeSerializer.serialize(tree, false);
		properties.setProperty("MetadataFilesLocation",
				(String) null);
		properties.setProperty("metadataString", string);
	}

	private void keepUniqueIdField(
			Vector<JsonNode> tree)
		throws QueryException {
		for (int i = 0; i < tree.size(); i++) {
			JsonNode node = tree.get(i);

			if (StringUtil.isEqual(node.name, "fields")) {
				Vector<JsonNode> fields = node.children,
					uniqueIdFields = new Vector<JsonNode>();
				for (JsonNode field : fields) {
					boolean isUniqueId = false;
					String name = null;
					for (JsonNode child : field.children) {
						if (StringUtil.isEqual(
								child.name, "isUniqueId")) {
							isUniqueId = StringUtil
								.parseBoolean(child.value, false);
						}
						else if (StringUtil.isEqual(
								child.name, (useDisplayNames) ? "label" : "name")) {
							name = child.value;
						}
					}
					if (isUniqueId) {
						uniqueIdFields.add(field);
						uniqueIdField = name;
					}
				}

				// Zero or several isUniqueId fields both fail here, so past this check
				// uniqueIdField, overwritten on each match, names the sole match.
				if (uniqueIdFields.size() != 1) {
					throw ErrorFactory.createCategorizedError(
						ErrorCategory.SQL, 393220,
						"The metadata file must contain "
						+ "one (and only one) field with a unique identifier.",
						new Object[0]);
				}
				JsonNode uniqueId = uniqueIdFields.get(0);

				if (!uniqueId.name.equals("[0]")) {
					rebaseFieldPath(uniqueId);
				}

				node.children = uniqueIdFields;
			}
			else {
				if (!node.children.isEmpty()) {
					keepUniqueIdField(node.children);
				}
			}
		}
	}

	private static void rebaseFieldPath(
			JsonNode node) {
		// For a field at [3], /fields/[3] becomes /fields/[0] in the field's path and in its
		// direct children's paths; deeper descendants are left as they were.
		String positionField = "/fields/" + node.name;
		String targetField = "/fields/[0]";
		node.name = "[0]";
		node.path = StringUtil.replace(
				node.path, positionField, targetField);
		for (JsonNode child : node.children) {
			child.path = StringUtil.replace(
					child.path, positionField, targetField);
		}

	}
}

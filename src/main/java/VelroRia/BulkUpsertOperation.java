/*
 * Upserts rows into a dataset by building a CSV payload and submitting it as a
 * DatasetUploadOperation, with this object as the listener. When the query has a source query,
 * that query runs on a job connection, each result row is turned into a Response, and the results
 * are later filled with a JobId column. Without a source query, only the request's current row is
 * uploaded, with AsyncBulkOperation set to false. In both paths, loadExistingKeys first asks the
 * table which unique-field values already exist. If none exist the method returns without
 * uploading, and in the bulk path rows whose key was not found are dropped.
 */
package VelroRia;

import java.util.Vector;

public class BulkUpsertOperation extends AbstractQueryBuilder implements Visitor, Listener {
	private Vector<Response> results = new Vector<Response>();
	private boolean isBulkJob;
	private Connection4 jobConnection;

	/**
	 * The header is written once, before the first row, so an empty array produces neither a
	 * header nor any rows.
	 */
	private void appendRows(StringBuilder csv, Response[] rows, boolean quoteValues) throws QueryException {
		for (int index = 0; index < rows.length; index++) {
			if (index == 0)
				appendHeader(csv);
			appendRow(csv, rows[index], quoteValues);
		}
	}

	/**
	 * Keeps, in input order, the rows whose unique-field value equals one of lookupKeys, and the
	 * break stops a row being added twice when a key repeats. For example, rows keyed a, b and c
	 * with lookupKeys {a, c} yield the rows for a and c.
	 */
	private Response[] filterExisting(Response[] rows) throws QueryException {
		Response[] matches = new Response[rows.length];
		int count = 0;
		for (Response row : rows) {
			for (String key : lookupKeys) {
				if (StringUtil.isEqual(row.getValue(uniqueField), key)) {
					matches[count] = row;
					count++;
					break;
				}
			}
		}
		return java.util.Arrays.copyOf(matches, count);
	}

	private Response[] toResponses(QueryResult result, ColumnResolver resolver) throws QueryException {
		// The array is sized from getRowCount up front, and each next() fills the following slot.
		Response[] rows = new Response[result.getRowCount()];
		int count = 0;
		while (result.next()) {
			Response row = statementContext.newResponse();
			for (String columnName : result.getColumnNames()) {
				int columnIndex = result.findColumn(columnName);
				// Values are stored under the resolver's column name for that index, not under the
				// result's own column name.
				row.setValue(resolver.columns[columnIndex].getName(), result.getString(columnIndex));
			}
			rows[count] = row;
			count++;
		}
		return rows;
	}

	@Override
	public void addResult(Response response) throws QueryException {
		results.add(response);
		// Only bulk-job responses are reshaped: success becomes True or False with AffectedRows 1
		// or 0, and a non-empty id is copied into JobId.
		if (isBulkJob) {
			String jobId = response.getValue("id");
			boolean success = StringUtil.toBoolean(response.getValue("success"), false);
			response.setValue("Success", success ? "True" : "False");
			response.setValue("AffectedRows", success ? "1" : "0");
			if (!StringUtil.isEmpty(jobId))
				response.setValue("JobId", jobId);
		}
	}

	@Override
	public String fetchRowValues() {
		return null;
	}

	@Override
	public void execute(Request request) throws QueryException {
		initMetadata(request);
		StringBuilder csv = new StringBuilder();
		Response[] rows;
		// The flag is reset on each call because addResult reads it while the upload reports its
		// responses.
		isBulkJob = false;
		String sourceSql = null;
		if (query.getSpec().getSourceQuery() != null) {
			isBulkJob = true;
			sourceSql = query.getSpec().getSourceQuery().getSql();
		}
		uniqueField = findUniqueFieldName(fields);
		if (isBulkJob) {
			jobConnection = this.connection.getJobConnection();
			try {
				QueryResult result = jobConnection.executeQuery(FieldDescriptor.parse(sourceSql).getValue());
				ColumnResolver resolver = new ColumnResolver(result, query.getSpec().getSourceQuery().getColumns(),
						query.getSpec().getColumns(), FieldDescriptor.parse(tableName).getValue(), this.connection);
				rows = toResponses(result, resolver);
			} catch (Exception e) {
				throw ExceptionUtil.wrap((Throwable) e);
			}

			loadExistingKeys(rows);
			// There is nothing to upsert when none of the keys already exist in the table.
			if (lookupKeys.size() == 0)
				return;
			// Filtering is skipped when the number of found keys equals the number of rows.
			if (lookupKeys.size() != rows.length)
				rows = filterExisting(rows);
			appendRows(csv, rows, true);
		} else {
			properties.set("AsyncBulkOperation", "false");
			rows = new Response[] { request.getCurrentRow() };
			loadExistingKeys(rows);
			if (lookupKeys.size() == 0)
				return;
			appendCurrentRow(csv, true);
		}
		properties.set("csvString", csv.toString());
		// The first 8 characters of tableName are dropped, so tableName must be at least 8
		// characters long or substring throws.
		properties.set("DataSetName", tableName.substring(8));
		properties.set("Operation", "Upsert");

		// Because this object is passed as the listener, the upload's responses reach addResult.
		statementContext.submit(new DatasetUploadOperation(), properties, this);

		if (isBulkJob) {
			ConfigParser.fillResults(new ColumnInfo[] { new ColumnInfo("JobId", 12, 30) }, jobConnection, results);
		}
	}

	private void loadExistingKeys(Response[] rows) throws QueryException {
		// An empty array returns before any SQL is built and leaves lookupKeys unchanged.
		if (rows.length == 0)
			return;
		StringBuilder keyList = new StringBuilder();
		for (int index = 0; index < rows.length; index++) {
			// single quotes are doubled so that key values stay inside their literal
			keyList.append(keyList.length() == 0 ? "" : ",").append("'")
					.append(String.valueOf(rows[index].getValue(uniqueField)).replace("'", "''")).append("'");
		}

		// For example, keys O'Neil and 7 with uniqueField Id give: Select Id from <table> where Id
		// in ('O''Neil','7').
		String sql = "Select " + uniqueField + " from " + tableName + " where " + uniqueField + " in ("
				+ keyList.toString() + ")";

		try {
			ResultSetHandle handle = new QueryRunner().prepare(connection, 1, sql).execute(new ParameterList());
			// Column 0 of each returned row is cast to String and added to lookupKeys.
			while (handle.next())
				lookupKeys.add((String) handle.getObject(0));
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}

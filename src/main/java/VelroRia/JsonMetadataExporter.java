/*
 * Builds a JSON metadata document describing one dataset's fields and writes it to a file, to a
 * stream, or into a request attribute. After `prepare` sets up `context`, `options` and
 * `metadata`, it reads format parameters, looks up the dataset's id and version, and fetches its
 * structure with an internal GET request. Dimensions become Text fields and measures become
 * Numeric fields. Dataset-level names are then added, and the result is emitted.
 */
package VelroRia;

import java.io.OutputStream;

public class JsonMetadataExporter extends AbstractExporter implements Listener {
	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public void export(Request request) throws QueryException {
		// Initialize context and input parameters
		this.prepare(request);

		// Get file/table name and stream in case of file creation
		String l_tableName = context.getParameter("tablename");
		String l_fileName = context.getParameter("filename");
		// The stream is only used when no file name is given.
		OutputStream l_stream = (OutputStream) request.getAttribute("stream:FileStream");

		// Get parameters
		String l_charsetName = context.getParameter("Charset");
		String l_fieldsDelimitedBy = context.getParameter("FieldsDelimitedBy");
		String l_linesTerminatedBy = context.getParameter("LinesTerminatedBy");
		// Unlike the other settings, this one comes from `options` rather than `context`
		// parameters; it is matched against each dimension's name value below.
		String l_primaryKeyName = options.getOption("PrimaryKeyIdentifier");

		// Get connection
		Connection2 l_connection = (Connection2) request.getAttribute("connection");

		// Log I/O action
		if (!StringUtil.isEmpty(l_fileName)) l_connection.record("diskio", "CreateMetadataFile");

		// Set file format metadata
		metadata.setValue("/json/fileFormat/charsetName", l_charsetName, JsonLevel.TEXT);
		metadata.setValue("/json/fileFormat/fieldsDelimitedBy", l_fieldsDelimitedBy, JsonLevel.TEXT);
		metadata.setValue("/json/fileFormat/linesTerminatedBy", l_linesTerminatedBy, JsonLevel.TEXT);

		// Get the dataset configuration
		Dataset l_datasetConfig = ConfigParser.getDataset(context, l_tableName, true);
		String l_datasetId = l_datasetConfig.getProperty("id");
		String l_datasetVersionId = l_datasetConfig.getProperty("currentVersionId");

		// Read the dataset structure
		String l_xmdsUrl = StringUtil.format(UrlUtil.getBasePath(options) + "datasets/{0}/versions/{1}/xmds/system", new String[] { l_datasetId, l_datasetVersionId });
		Response l_internalRequest = context.createResponse();
		StringUtil.applyOptions(options, l_internalRequest, false);
		// This reads "baseurl" from the internal request only after `applyOptions` has run on it.
		l_internalRequest.setValue("url", l_internalRequest.getValue("baseurl") + l_xmdsUrl);
		l_internalRequest.setValue("requestType", "GET");
		l_internalRequest.setValue("repeatElementXPath", "/json/");
		// Only the first response of the returned array is read.
		Response l_schemaData = context.execute(new ReadRequest(), l_internalRequest)[0];

		// Get dataset data
		String l_fileNameWithFq = l_schemaData.getValue("dataset_connector");
		String l_fq = l_schemaData.getValue("dataset_fullyQualifiedName");

		// Get dimension and measure fields
		String[] l_dimensions = StringUtil.trimAll(l_schemaData.getValues("dimensions*_field"));
		String[] l_measures = StringUtil.trimAll(l_schemaData.getValues("measures*_field"));

		// Field counter
		int l_fieldCounter = 0;

		// The counter is shared by both loops, so measures follow dimensions; with 3 dimensions,
		// the first measure is written to fields[3].
		for (String l_dimensionName : l_dimensions) {
			String l_dimensionValue = l_schemaData.getValue(l_dimensionName);
			// The prefix runs up to "field", so a key like "dimensions0_field" yields
			// "dimensions0_", which then reaches "dimensions0_label". A key without "field" makes
			// `indexOf` return -1, and `substring` throws.
			String l_databaseProps = l_dimensionName.substring(0, l_dimensionName.indexOf("field"));
			String l_fullyQualifiedName = l_schemaData.getValue(l_databaseProps + "fullyQualifiedName");
			String l_dimensionLabel = l_schemaData.getValue(l_databaseProps + "label");
			String l_isMultiValue = l_schemaData.getValue(l_databaseProps + "isMultiValue");

			// Only a field whose name matches the primary-key option gets `isUniqueId`; the others
			// omit it.
			if (StringUtil.equals(l_primaryKeyName, l_dimensionValue)) {
				metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/isUniqueId", "true", JsonLevel.BOOLEAN);
			}

			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/fullyQualifiedName", l_fullyQualifiedName, JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/label", l_dimensionLabel, JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/type", "Text", JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/name", l_dimensionValue, JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/isMultiValue", l_isMultiValue, JsonLevel.BOOLEAN);

			// The separator is added only when the flag parses as true; a missing or unparseable
			// value counts as false.
			if (StringUtil.parseBoolean(l_isMultiValue, false)) {
				metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/multiValueSeparator", ",", JsonLevel.TEXT);
			}

			// Increase field counter
			l_fieldCounter++;
		}

		for (String l_measureName : l_measures) {
			String l_databaseProps = l_measureName.substring(0, l_measureName.indexOf("field"));
			String l_measureValue = l_schemaData.getValue(l_measureName);
			String l_fullyQualifiedName = l_schemaData.getValue(l_databaseProps + "fullyQualifiedName");
			String l_decimalPlaces = l_schemaData.getValue(l_databaseProps + "format_decimalDigits");
			String l_measureLabel = l_schemaData.getValue(l_databaseProps + "label");

			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/fullyQualifiedName", l_fullyQualifiedName, JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/name", l_measureValue, JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/type", "Numeric", JsonLevel.TEXT);
			// Every measure gets the same precision 18, scale 0 and default "0"; only `format`
			// carries the schema's decimal digits.
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/precision", "18", JsonLevel.NUMBER);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/defaultValue", "0", JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/scale", "0", JsonLevel.NUMBER);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/format", l_decimalPlaces, JsonLevel.TEXT);
			metadata.setValue("/json/objects[0]/fields[" + l_fieldCounter + "]/label", l_measureLabel, JsonLevel.TEXT);

			// Increase field counter
			l_fieldCounter++;
		}

		// Set additional data
		metadata.setValue("/json/objects[0]/connector", l_fileNameWithFq, JsonLevel.TEXT);
		metadata.setValue("/json/objects[0]/name", l_fq, JsonLevel.TEXT);
		// The label joins the dataset configuration's label and the connector value with a dot.
		metadata.setValue("/json/objects[0]/label", l_datasetConfig.getProperty("label") + "." + l_fileNameWithFq, JsonLevel.TEXT);
		metadata.setValue("/json/objects[0]/fullyQualifiedName", l_fq, JsonLevel.TEXT);

		context.filter("*");

		// Check if there is a file name to be used
		if (!StringUtil.isEmpty(l_fileName)) {
			// Save metadata to file
			FileStore.saveFile(context, metadata.toString(), l_fileName, 2, false);
		} else if (l_stream != null) {
			// Write to stream
			try {
				// A file name takes precedence over the stream, and the request attribute is the
				// fallback when neither is available.
				l_stream.write(StringUtil.toBytes(metadata.toString()));
			} catch (Exception ex) {
				// Any write failure is rethrown in wrapped form, so "Result" is not set to
				// "Success".
				throw ExceptionUtil.wrap(ex);
			}
		} else {
			// Set flow variable
			request.setAttribute("FileData", StringUtil.encode(metadata.toString()));
		}

		// We are done
		context.setVariable("Result", "Success");
		// The context is closed only after "Result" is set, and only on the success path.
		context.close();
	}
}

/*
 * Wraps a metadata source and remembers its answers: column lists and foreign or exported key
 * lists per catalog, schema and table key, plus the product name and version once they have been
 * fetched. Column lists are cached even when they are empty. Key lookups that return null or an
 * empty array are not cached, so they are queried again on the next call. clearCache drops
 * everything, and later calls go back to the source.
 */
package VelroRia;

import java.util.Hashtable;

final class CachingMetadataProvider implements MetadataProvider {
	private final MetadataSource connection;
	private String productName;
	private String productVersion;
	private Hashtable<String, TableMetadata> columnCache = new Hashtable<String, TableMetadata>();
	private Hashtable<String, DatasetSnapshot> indexCache = new Hashtable<String, DatasetSnapshot>();

	public CachingMetadataProvider(MetadataSource connection) {
		this.connection = connection;
	}

	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table) throws Exception {
		String key;
		// The entry is stored before the get below runs, so that get always finds it.
		if (!this.columnCache
				.containsKey(key = CacheKeys.build(catalog, schema, table))) {
			this.columnCache.put(key,
					new TableMetadata(this.connection.getColumns(catalog, schema, table)));
		}

		return this.columnCache.get(key).getColumns();
	}

	@Override
	public Dataset[] getForeignKeys(String catalog, String schema,
			String table) throws Exception {
		String key;
		if (!this.indexCache
				.containsKey(key = CacheKeys.build(catalog, schema, table))) {
			Dataset[] datasets = new Dataset[0];
			// A Connection2 source is asked through fetchForeignKeys and its result is converted
			// to an array, while any other source is asked through getForeignKeys.
			if (this.connection instanceof Connection2) {
				datasets = ((Connection2) this.connection).fetchForeignKeys(catalog, schema, table)
						.toArray();
			} else {
				datasets = this.connection.getForeignKeys(catalog, schema, table);
			}

			// A null result becomes a fresh empty array, and empty results return without being
			// cached, so a table with no keys reaches the source on every call.
			if (datasets == null) {
				return new Dataset[0];
			}

			if (datasets.length == 0) {
				return datasets;
			}

			this.indexCache.put(key, new DatasetSnapshot(datasets));
		}

		return this.indexCache.get(key).getDatasets();
	}

	@Override
	public Dataset[] getExportedKeys(String catalog, String schema,
			String table) throws Exception {
		String key;
		if (!this.indexCache
				.containsKey(key = "exported:" + CacheKeys.build(catalog, schema, table))) {
			Dataset[] datasets = new Dataset[0];
			if (this.connection instanceof Connection2) {
				datasets = ((Connection2) this.connection).fetchExportedKeys(catalog, schema, table)
						.toArray();
			} else {
				datasets = this.connection.getExportedKeys(catalog, schema, table);
			}

			if (datasets == null) {
				return new Dataset[0];
			}

			if (datasets.length == 0) {
				return datasets;
			}

			this.indexCache.put(key, new DatasetSnapshot(datasets));
		}

		return this.indexCache.get(key).getDatasets();
	}

	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schema, String name) throws Exception {
		// No procedures are ever reported, and the source is not asked.
		return new ProcedureInfo[0];
	}

	@Override
	public String getProductName() {
		// A source that returns null is asked again on each call, because null also marks the
		// value as not yet fetched.
		if (this.productName == null) {
			this.productName = this.connection.getProductName();
		}

		return this.productName;
	}

	@Override
	public String getProductVersion() {
		if (this.productVersion == null) {
			this.productVersion = this.connection.getProductVersion();
		}

		return this.productVersion;
	}

	public void clearCache() {
		this.indexCache.clear();
		this.columnCache.clear();
		this.productName = null;
		this.productVersion = null;
	}
}

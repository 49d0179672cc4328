package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the sides of comparisons for the translators, and reads the tables of the server: the
 * datasets and lenses it lists, and their columns.
 */
public class ConfigParser {

    /**
     * What a side of a comparison is bound to.
     */
    public enum BindingKind {
        UNKNOWN,
        COLUMN,
        VALUE,
        LIST,
        NULL
    }

    /**
     * Binds the column's definition in the table; a column the table lacks is an error.
     */
    public static void bindColumn(ColumnReference column, ValueTarget target, TableMetadata table, String nestedColumn)
            throws ConnectorException {
        target.column = table.getColumn(column.getName());
        target.kind = BindingKind.COLUMN;
    }

    public static void bindLiteral(Literal literal, ValueTarget target) {
        // NULL leaves the value and raw value unset.
        if (literal.getValue().getType() == LiteralType.NULL) {
            target.kind = BindingKind.NULL;
            return;
        }
        // The raw value and the bound value are both the literal's text.
        target.rawValue = literal.getText();
        target.value = literal.getText();
        target.kind = BindingKind.VALUE;
    }

    /**
     * Binds a list of literal values; a value that is not a literal leaves the side unknown.
     */
    public static void bindParameter(ParameterValue parameter, ValueTarget target) {
        List<String> values = new ArrayList<>();
        for (Expression value : parameter.getValues()) {
            // Returns before setting anything, so the side stays as it was and a partial list is
            // never kept.
            if (!(value instanceof Literal)) {
                return;
            }
            values.add(((Literal) value).getText());
        }
        // An empty list still binds as LIST, with no values.
        target.values = values;
        target.kind = BindingKind.LIST;
    }

    /**
     * Refuses an operator that can't have a value on its left or a function on its left: IN,
     * LIKE and IS, and their negations.
     */
    public static void validateOperator(ComparisonOperator operator) throws ConnectorException {
        switch (operator) {
        case IN:
        case NOT_IN:
        case LIKE:
        case NOT_LIKE:
        case IS:
        case IS_NOT:
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Comparison type not supported.");
        // Every other operator passes.
        default:
        }
    }

    public static void bindOperator(ComparisonOperator operator) throws ConnectorException {
        validateOperator(operator);
    }

    /**
     * The columns of a table as its source reads them.
     */
    public static TableMetadata loadTableMetadata(MetadataSource source, String table) throws ConnectorException {
        ColumnInfo[] columns;
        try {
            columns = source.getColumns(null, null, table);
        } catch (ConnectorException e) {
            // Connector errors pass on as they are; any other error is wrapped.
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
        // No columns counts as a missing table.
        if (columns == null || columns.length == 0) {
            throw ErrorFactory.create(ErrorCategory.METADATA, 0, "Unable to retrieve columns for table [{0}].", table);
        }
        return new TableMetadata(columns);
    }

    public static TableMetadata parse(MetadataSource source, String table) throws ConnectorException {
        return loadTableMetadata(source, table);
    }

    /**
     * Whether the statement of the request is SAQL, to be sent as written.
     */
    public static boolean isDirectQuery(RequestContext context) {
        Object query = context.getProperty("query");
        // False when the request has no query, or when it is not a Query.
        return query instanceof Query && ((Query) query).isDirect();
    }

    /**
     * The dataset (Dataset_name) or lens (Lens_name) the table name stands for, from the lists
     * of the server; when it is not there, an error if required, else an empty one.
     */
    public static Dataset loadDataset(RequestContext context, String tableName, boolean required) throws ConnectorException {
        String table = StringUtil.normalizeName(tableName);
        // Prefixes match in any case: "lens_Sales" is the lens Sales, which is named "Lens_Sales"
        // again below.
        boolean lens = table.regionMatches(true, 0, "Lens_", 0, 5);
        // Without a prefix the whole name is a dataset name.
        String name = table.substring(lens ? 5 : table.regionMatches(true, 0, "Dataset_", 0, 8) ? 8 : 0);
        Connection2 connection = (Connection2) context.getProperty("connection");
        Row request = new Row();
        request.set("url", connection.getBaseUrl() + ApiPaths.forConnection(connection) + (lens ? "lenses" : "datasets"));
        request.set("requestType", "GET");
        request.set("repeatElementXPath", lens ? "/json/lenses" : "/json/datasets");
        for (Row row : context.fetchRows(new JsonResponseParser(), request)) {
            // Names compare in any case; the first row that matches is used.
            if (StringUtil.equalsIgnoreCase(row.get("name"), name)) {
                Dataset dataset = new Dataset(lens ? "Lens_" + name : "Dataset_" + name, lens ? "VIEW" : "TABLE");
                dataset.setProperty("id", row.get("id"));
                dataset.setProperty("other:id", row.get("id"));
                dataset.setProperty("other:name", row.get("name"));
                if (lens) {
                    dataset.setProperty("other:lensId", row.get("id"));
                    dataset.setProperty("other:lensQuery", "retrieve");
                    List<String> names = new ArrayList<>();
                    for (String key : row.findNames("datasets*_name")) {
                        names.add(row.get(key));
                    }
                    // The names of its datasets, comma-separated, in the order findNames gives
                    // them.
                    dataset.setProperty("other:datasetName", String.join(",", names));
                } else {
                    dataset.setProperty("other:currentVersionId", row.get("currentVersionId"));
                    dataset.setProperty("currentVersionId", row.get("currentVersionId"));
                }
                dataset.setProperty("label", row.get("label"));
                return dataset;
            }
        }
        if (required) {
            throw ErrorFactory.create(ErrorCategory.METADATA, 0, "The table [{0}] does not exist.", tableName);
        }
        // Not found and not required: the normalized name as a table, with no properties.
        return new Dataset(table, "TABLE");
    }

    public static Dataset getDataset(RequestContext context, String tableName, boolean required) throws ConnectorException {
        return loadDataset(context, tableName, required);
    }

    /**
     * Keeps the results of a job in the session as LastResultInfo: each result's values of the
     * columns.
     */
    public static void fillResults(ColumnInfo[] columns, Connection4 session, List<Response> results) {
        Row[] rows = new Row[results.size()];
        // One row per response, in order, each keyed by the column names.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Row();
            for (ColumnInfo column : columns) {
                rows[i].set(column.getColumnName(), results.get(i).get(column.getColumnName()));
            }
        }
        session.setValues("LastResultInfo", rows);
    }

    /**
     * The value a condition gives the field (field = 'value'), or null.
     */
    public static String findValue(ExpressionArg condition, String field) {
        if (condition instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) condition;
            // Only a column on the left and a literal on the right count, so 'x' = field is not
            // found. The column name compares in any case.
            if (comparison.getLeft() instanceof ColumnReference && comparison.getRight() instanceof Literal
                    && StringUtil.equalsIgnoreCase(((ColumnReference) comparison.getLeft()).getName(), field)) {
                return ((Literal) comparison.getRight()).getLiteral().asString(null);
            }
        }
        // Depth first: the first value found, in child order, is returned.
        for (SqlNode child : condition.children()) {
            String value = child instanceof ExpressionArg ? findValue((ExpressionArg) child, field) : null;
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Copies into the settings each connection property they do not have.
     */
    public static void applyDefaults(Response config, ConnectionProperties properties) {
        for (String name : properties.getNames()) {
            // Only missing settings are filled; a setting already present, even as an empty
            // string, is kept.
            if (config.get(name) == null) {
                config.set(name, properties.get(name));
            }
        }
    }

    /**
     * Writes the property trimmed, in the case the driver compares it in.
     */
    public static void normalizeProperty(ConnectionProperties properties, String name) {
        String value = properties.get(name);
        // An absent property stays absent.
        if (value != null) {
            properties.set(name, value.trim());
        }
    }
}

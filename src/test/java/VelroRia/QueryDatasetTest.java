/*
 * Runs SQL statements through SaqlQueryBuilder2 against a local analytics server loaded once from
 * a JSON file, checking both the rows returned and the exact query text the server last received
 * in SAQL and SQL mode. Further tests cover paging, lens datasets, column metadata, error mapping
 * and how connection properties become configuration entries.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueryDatasetTest {

    /**
     * Shared by every test; started once before all of them and closed after all of them.
     */
    private static AnalyticsStandIn api;

    @BeforeAll
    static void start() throws Exception {
        api = new AnalyticsStandIn("stubs/analytics-data.json");
    }

    @AfterAll
    static void stop() {
        api.close();
    }

    /**
     * Each test gets a fresh connection pointed at the server, with its token and query language.
     */
    static Connection2 connection(String language) {
        Connection2 c = new Connection2();
        c.set("InstanceUrl", api.getUrl());
        c.set("OAuthAccessToken", api.getToken());
        c.set("QueryLanguage", language);
        return c;
    }

    /**
     * Execution reads the parsed statement from the context's query property and leaves the result
     * rows on the context.
     */
    static List<Row> run(Connection2 connection, String sql) throws Exception {
        RequestContext context = new RequestContext(connection);
        context.setProperty("query", Query.parse(sql));
        new SaqlQueryBuilder2().execute(context);
        return context.getRows();
    }

    @Test
    void selectReturnsTheRowsInBothLanguages() throws Exception {
        List<Row> rows = run(connection("SAQL"), "SELECT * FROM [Dataset_Sales] LIMIT 2 OFFSET 1");
        assertEquals(2, rows.size());
        assertEquals("Gadget", rows.get(0).get("Product"));
        // SELECT * lists each of the four columns, and offset is emitted before limit.
        assertEquals("Dataset_Sales = load \"0Fb000000000001/0Fc000000000001\";Dataset_Sales = foreach Dataset_Sales generate "
                + "'Amount' as 'Amount', 'Product' as 'Product', 'Quantity' as 'Quantity', 'Region' as 'Region' ;"
                + "Dataset_Sales = offset Dataset_Sales 1;Dataset_Sales = limit Dataset_Sales 2;", api.getLastQuery());

        String grouped = "SELECT Region, SUM(Amount) AS Total FROM [Dataset_Sales] WHERE Region IN ('East','West') AND Amount > 10 "
                + "GROUP BY Region ORDER BY Total DESC LIMIT 5";
        run(connection("SAQL"), grouped);
        // The SAQL steps run group, filter, foreach, order, offset, limit, whatever the SQL clause
        // order; the IN list becomes a bracketed list of double-quoted strings, and offset
        // defaults to 0.
        assertEquals("Dataset_Sales = load \"0Fb000000000001/0Fc000000000001\";Dataset_Sales = group Dataset_Sales by 'Region';"
                + "Dataset_Sales = filter Dataset_Sales by 'Region' in [\"East\", \"West\"] && 'Amount' > 10 ;"
                + "Dataset_Sales = foreach Dataset_Sales generate 'Region' as 'Region', sum('Amount') as 'Total';"
                + "Dataset_Sales = order Dataset_Sales by 'Total' desc;Dataset_Sales = offset Dataset_Sales 0;"
                + "Dataset_Sales = limit Dataset_Sales 5;", api.getLastQuery());

        rows = run(connection("SQL"), "SELECT Region, Amount FROM [Dataset_Sales] WHERE Amount > 10 ORDER BY Amount LIMIT 3");
        // In SQL mode the Dataset_ prefix is dropped from the table name, identifiers are
        // double-quoted, ORDER BY gains ASC, and OFFSET 0 is added before LIMIT.
        assertEquals("SELECT \"Region\", \"Amount\" FROM \"Sales\" WHERE \"Amount\" > 10 ORDER BY \"Amount\" ASC OFFSET 0 LIMIT 3",
                api.getLastQuery());
        assertEquals(3, rows.size());
        assertEquals("East", rows.get(0).get("Region"));
        run(connection("SQL"), grouped);
        // The column inside the aggregate and the ORDER BY alias stay unquoted, and an explicit
        // DESC is kept.
        assertEquals("SELECT \"Region\", SUM(Amount) AS \"Total\" FROM \"Sales\" WHERE \"Region\" IN ('East', 'West') AND \"Amount\" > 10 "
                + "GROUP BY \"Region\" ORDER BY Total DESC OFFSET 0 LIMIT 5", api.getLastQuery());

        // A statement already written in SAQL is sent as written.
        rows = run(connection("SAQL"), "q = load \"0Fb000000000001/0Fc000000000001\"; q = limit q 1;");
        assertEquals("q = load \"0Fb000000000001/0Fc000000000001\"; q = limit q 1;", api.getLastQuery());
        assertTrue(rows.size() >= 1);
    }

    @Test
    void noMatchGivesNoRowsAndDatePartsExtract() throws Exception {
        assertEquals(0, run(connection("SAQL"), "SELECT Region FROM [Dataset_Sales] WHERE Region = 'South'").size());
        assertEquals(0, run(connection("SQL"), "SELECT Region FROM [Dataset_Sales] WHERE Region = 'South'").size());
        List<Row> rows = run(connection("SQL"), "SELECT Hired_Year, Dept FROM [Dataset_Employees]");
        // The Hired_Year column is built with EXTRACT on Hired, and with no LIMIT the query asks
        // for 10000 rows.
        assertEquals("SELECT EXTRACT (YEAR from \"Hired\") as \"Hired_Year\", \"Dept\" FROM \"Employees\" OFFSET 0 LIMIT 10000",
                api.getLastQuery());
        assertEquals("2021", rows.get(0).get("Hired_Year"));
    }

    @Test
    void pagesFollowRowsNext() throws Exception {
        Connection2 c = connection("SAQL");
        // PageSize sets the limit of each page; after the first page nextPage returns true and the
        // next execute asks for offset 3.
        c.set("PageSize", "3");
        RequestContext context = new RequestContext(c);
        context.setProperty("query", Query.parse("SELECT * FROM [Dataset_Sales]"));
        new SaqlQueryBuilder2().execute(context);
        assertEquals(3, context.getRows().size());
        assertTrue(context.nextPage());
        new SaqlQueryBuilder2().execute(context);
        assertTrue(api.getLastQuery().endsWith("offset Dataset_Sales 3;Dataset_Sales = limit Dataset_Sales 3;"));
        // getRows reports four rows after the second page, and nextPage is then false.
        assertEquals(4, context.getRows().size());
        assertFalse(context.nextPage());
    }

    @Test
    void lensRunsItsOwnSaql() throws Exception {
        List<Row> rows = run(connection("SAQL"), "SELECT * FROM [Lens_SalesByRegion]");
        // A lens runs its own stored SAQL with offset 0 and limit 10000 appended, and its columns
        // are marked read-only.
        assertEquals("q = load \"0Fb000000000001/0Fc000000000001\"; q = foreach q generate 'Region' as 'Region', 'Amount' as 'Amount';"
                + "q = offset q 0;q = limit q 10000;", api.getLastQuery());
        assertEquals(4, rows.size());
        ColumnInfo[] columns = connection("SAQL").getColumns(null, null, "Lens_SalesByRegion");
        assertEquals("true", columns[0].getAttribute("IsReadOnly"));
    }

    @Test
    void datasetColumnsCarryTheirProperties() throws Exception {
        Connection2 c = connection("SAQL");
        // PrimaryKeyIdentifier marks only the named column as a key.
        c.set("PrimaryKeyIdentifier", "Product");
        TableMetadata table = ConfigParser.loadTableMetadata(c, "Dataset_Sales");
        assertEquals(4, table.getColumns().length);
        // Dimensions carry colIsDimension and the DimensionAttribute OLAP type; measures have no
        // colIsDimension and carry the Measure type.
        assertEquals("true", table.getColumnAttribute("Region", "other:colIsDimension"));
        assertEquals("DimensionAttribute", table.getColumnAttribute("Region", "other:OLAPType"));
        assertEquals("Measure", table.getColumnAttribute("Amount", "other:OLAPType"));
        assertNull(table.getColumnAttribute("Amount", "other:colIsDimension"));
        assertEquals("double", table.getColumnAttribute("Amount", "other:metadataType"));
        assertEquals(java.sql.Types.VARCHAR, table.getColumn("Region").getSqlType());
        assertEquals("true", table.getColumnAttribute("Product", "IsKey"));
        assertNull(table.getColumnAttribute("Region", "IsKey"));
        // a dotted field under its display name: its type is found by that name
        assertEquals("string", ConfigParser.loadTableMetadata(connection("SAQL"), "Dataset_Employees").getColumnAttribute("Name", "other:metadataType"));

        // With TypeDetectionScheme set to RowScan, Quantity is reported as double.
        c.set("TypeDetectionScheme", "RowScan");
        assertEquals("double", ConfigParser.loadTableMetadata(c, "Dataset_Sales").getColumnAttribute("Quantity", "DataTypeName"));
    }

    @Test
    void errorsAreReported() {
        // An unknown dataset name gives ConnectorException.
        assertThrows(ConnectorException.class, () -> run(connection("SAQL"), "SELECT * FROM [Dataset_Nope]"));
        Connection2 badLanguage = connection("SOQL");
        QueryException e = assertThrows(QueryException.class, () -> run(badLanguage, "SELECT Region FROM [Dataset_Sales]"));
        assertEquals("SOQL is not a valid value for QueryLanguage. Please set this property to either SAQL or SQL.", e.getMessage());
        Connection2 badMode = connection("SAQL");
        badMode.set("ValidationMode", "strict");
        // An unrecognized ValidationMode value is rejected with QueryException.
        assertThrows(QueryException.class, () -> run(badMode, "SELECT Region FROM [Dataset_Sales]"));
        Connection2 badToken = connection("SAQL");
        badToken.set("OAuthAccessToken", "expired");
        WrappedException denied = assertThrows(WrappedException.class, () -> run(badToken, "SELECT Region FROM [Dataset_Sales]"));
        assertEquals("Session expired or invalid", denied.getMessage());
        // A rejected token surfaces as WrappedException, which maps to SQLState 28000.
        assertEquals("28000", SqlExceptions.toSqlException(denied).getSQLState());
    }

    @Test
    void connectionPropertiesBecomeSettings() {
        Connection2 c = connection("SAQL");
        c.set("PageSize", "50");
        c.set("InstanceUrl", "http://127.0.0.1:9/");
        Row config = new Row();
        ConnectionConfigurer.applyConnectionProperties(c, config);
        // A trailing slash is trimmed from the instance URL, and a default token URL is filled in.
        assertEquals("http://127.0.0.1:9", config.get("baseurl"));
        assertEquals("50", config.get("PageSize"));
        assertEquals("https://login.salesforce.com/services/oauth2/token", config.get("access_token_url"));
        c.set("Subdomain", "acme");
        // Applying again to the same config overwrites earlier entries: a Subdomain moves the
        // authorize URL onto that subdomain, and UseSandbox switches the token URL to the sandbox
        // host.
        ConnectionConfigurer.applyConnectionProperties(c, config);
        assertEquals("https://acme.cloudforce.com/services/oauth2/authorize", config.get("authorize_url"));
        c.set("UseSandbox", "true");
        ConnectionConfigurer.applyConnectionProperties(c, config);
        assertEquals("https://test.salesforce.com/services/oauth2/token", config.get("access_token_url"));

        Connection2 off = new Connection2();
        off.set("InitiateOAuth", "OFF");
        off.set("OAuthAccessToken", "t");
        // With InitiateOAuth OFF, a connection holding only a token and no instance URL is
        // rejected with QueryException.
        assertThrows(QueryException.class, () -> ConnectionConfigurer.applyConnectionProperties(off, new Row()));
    }
}

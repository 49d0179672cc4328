/*
 * Checks how SQL parsed by Query.parse is turned into SAQL text by SaqlQueryTranslator and into
 * double-quoted SQL by SaqlQueryBuilder, and how two query-capability classes decide which clauses
 * a query can push down. Every translation uses the same five-column table metadata, set on a
 * translator or builder before the parsed query. A filter or projection that cannot be translated
 * makes a call return false or null, or throw QueryException. The pushdown test runs against
 * AnalyticsStandIn and compares which clause keys each plan marks as unsupported.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class TranslatorsTest {

    private static TableMetadata metadata() {
        // The type codes are java.sql.Types values (12 VARCHAR, 8 DOUBLE, 93 TIMESTAMP), and each
        // list holds alternating key and value strings. Region and Owner are dimensions, and Owner
        // maps to Owner.Name. Quantity is explicitly not a dimension, while Amount carries no
        // dimension flag at all.
        return new TableMetadata(new ColumnInfo[] {
                new ColumnInfo("Region", 12, 2000, List.of("other:colIsDimension", "true", "other:metadataType", "string")),
                new ColumnInfo("Amount", 8, 0, List.of("other:metadataType", "double")),
                new ColumnInfo("Owner", 12, 2000, List.of("other:colIsDimension", "true", "other:saqlColumnName", "Owner.Name",
                        "other:metadataType", "string")),
                new ColumnInfo("CloseDate", 93, 0, List.of("other:metadataType", "datetime")),
                new ColumnInfo("Quantity", 8, 0, List.of("other:colIsDimension", "false", "other:metadataType", "double")) });
    }

    private static SelectQuery select(String sql) throws Exception {
        return (SelectQuery) Query.parse(sql).getStatement();
    }

    /**
     * Metadata must be set before the query model; the returned text is null whenever
     * translateFilter reports that it could not translate the condition.
     */
    private static String saqlFilter(String where, SaqlQueryTranslator t) throws Exception {
        SelectQuery q = select("SELECT Region FROM T WHERE " + where);
        t.setTableMetadata(metadata());
        t.setQueryModel(q);
        StringBuilder out = new StringBuilder();
        return t.translateFilter(q.getWhere(), out, false, false) ? out.toString() : null;
    }

    /**
     * Same flow as saqlFilter but through the builder, whose output uses double-quoted identifiers
     * and single-quoted strings.
     */
    private static String sqlFilter(String where) throws Exception {
        SelectQuery q = select("SELECT Region FROM T WHERE " + where);
        SaqlQueryBuilder b = new SaqlQueryBuilder();
        b.setCatalog(metadata());
        b.setQuery(q);
        StringBuilder out = new StringBuilder();
        return b.appendFilter(q.getWhere(), out, false, false) ? out.toString() : null;
    }

    /**
     * Returns the SAQL and SQL forms of one select item side by side, so each assertion checks
     * both translators on the same parsed expression.
     */
    private static String[] projection(String item) throws Exception {
        SelectQuery q = select("SELECT " + item + " FROM T");
        CallableExpression e = (CallableExpression) q.getSelectList().get(0);
        SaqlQueryTranslator t = new SaqlQueryTranslator();
        t.setTableMetadata(metadata());
        t.setQueryModel(q);
        SaqlQueryBuilder b = new SaqlQueryBuilder();
        b.setCatalog(metadata());
        b.setQuery(q);
        return new String[] { t.translateSelectExpression(e, e.getAlias(), false), b.toSelectClause(e) };
    }

    @Test
    void filtersTranslateToSaqlAndWaveSql() throws Exception {
        // SAQL quotes identifiers with single quotes and strings with double quotes, and renders
        // AND, OR and <> as &&, || and !=.
        assertEquals("'Amount' >= 10 && 'Region' != \"x\"", saqlFilter("Amount >= 10 AND Region <> 'x'", new SaqlQueryTranslator()));
        // Owner is written under its saqlColumnName, Owner.Name, in both translators.
        assertEquals("'Region' in [\"a\", \"b\"] || 'Owner.Name' not in [\"c\"]",
                saqlFilter("Region IN ('a','b') OR Owner NOT IN ('c')", new SaqlQueryTranslator()));
        assertEquals("'Region' is null", saqlFilter("Region IS NULL", new SaqlQueryTranslator()));
        // A prefix-only LIKE pattern ('ab%') becomes starts_with in SAQL.
        assertEquals("starts_with('Region',\"ab\")", saqlFilter("Region LIKE 'ab%'", new SaqlQueryTranslator()));
        assertEquals("sum('Amount') > 5", saqlFilter("SUM(Amount) > 5", new SaqlQueryTranslator()));
        // With the literal on the left, the operands are swapped and the operator is flipped: 10 <
        // Amount becomes 'Amount' > 10.
        assertEquals("'Amount' > 10", saqlFilter("10 < Amount", new SaqlQueryTranslator()));
        assertEquals("\"Amount\" <= 10", sqlFilter("10 >= Amount"));
        // Comparing an aggregate with a plain column is refused, so the filter returns null.
        assertNull(saqlFilter("SUM(Amount) > Amount", new SaqlQueryTranslator()));
        assertEquals("\"Amount\" >= 10 AND \"Region\" != 'x'", sqlFilter("Amount >= 10 AND Region <> 'x'"));
        assertEquals("\"Region\" IN ('a', 'b') OR \"Owner.Name\" NOT IN ('c')", sqlFilter("Region IN ('a','b') OR Owner NOT IN ('c')"));
        assertEquals("\"Region\" LIKE 'ab%'", sqlFilter("Region LIKE 'ab%'"));

        SaqlQueryTranslator t = new SaqlQueryTranslator();
        // A leading-wildcard LIKE has no SAQL form; the refused condition is kept as one residual
        // expression on the translator.
        assertNull(saqlFilter("Region LIKE '%ab'", t));
        assertEquals(1, t.getResidualExpressions().size());
        // A comparison on the datetime column is refused.
        assertNull(saqlFilter("CloseDate > '2024-01-01'", new SaqlQueryTranslator()));
        assertNull(sqlFilter("Amount + 1 > 3"));
    }

    @Test
    void projectionsGroupsAndOrdersTranslate() throws Exception {
        assertArrayEquals(new String[] { "sum('Amount') as 'a'", "SUM(Amount) AS \"a\"" }, projection("SUM(Amount) AS a"));
        assertArrayEquals(new String[] { "count() as 'n'", "COUNT(*) AS \"n\"" }, projection("COUNT(*) AS n"));
        assertArrayEquals(new String[] { "coalesce('Region', \"x\") as 'c'", "COALESCE(\"Region\", 'x') AS \"c\"" },
                projection("COALESCE(Region, 'x') AS c"));
        assertArrayEquals(new String[] { "(case when 'Amount' > 10 then \"big\" else \"small\" end) as 's'",
                "CASE WHEN \"Amount\" > 10 THEN 'big' ELSE 'small' END AS \"s\"" },
                projection("CASE WHEN Amount > 10 THEN 'big' ELSE 'small' END AS s"));
        // Inside an aggregate, the SAQL CASE is wrapped in an extra pair of parentheses, while the
        // SQL form is not.
        assertArrayEquals(new String[] { "sum((case when 'Amount' > 10 then 1 else 0 end)) as 's'",
                "SUM(CASE WHEN \"Amount\" > 10 THEN 1 ELSE 0 END) AS \"s\"" }, projection("SUM(CASE WHEN Amount > 10 THEN 1 ELSE 0 END) AS s"));
        // Functions outside the supported set are refused with this exact message.
        QueryException refused = assertThrows(QueryException.class, () -> projection("UPPER(Region) AS u"));
        assertEquals("Function type is not supported.", refused.getMessage());
        assertThrows(QueryException.class, () -> projection("SUM(COALESCE(Amount, 0)) AS t"));
        SaqlQueryBuilder nested = new SaqlQueryBuilder();
        nested.setCatalog(metadata());
        // A builder with only the catalog set, and no query, still refuses the nested function.
        assertThrows(QueryException.class, () -> nested.toSelectClause((CallableExpression) select("SELECT SUM(COALESCE(Amount, 0)) AS t FROM T").getSelectList().get(0)));
        StringBuilder unbalanced = new StringBuilder();
        // Translation fails on UPPER, and the buffer must stay empty, so nothing partial is left
        // behind after a false return.
        assertFalse(new SaqlQueryTranslator().appendBinaryOperation(unbalanced, (FunctionCall) select("SELECT Amount + UPPER(Region) FROM T").getSelectList().get(0), false));
        assertEquals("", unbalanced.toString());

        SelectQuery q = select("SELECT Region, Owner, SUM(Amount) FROM T GROUP BY Region, Owner ORDER BY Region DESC, Owner");
        SaqlQueryTranslator t = new SaqlQueryTranslator();
        t.setTableMetadata(metadata());
        t.setQueryModel(q);
        // Group-by keys use the saqlColumnName (Owner.Name), but the order-by on the next line
        // keeps the plain 'Owner' name and defaults to asc.
        assertEquals(List.of("'Region'", "'Owner.Name'"), t.buildGroupBy(q, false, false));
        assertEquals("('Region' desc, 'Owner' asc)", t.buildOrderBy(q, false));
        assertThrows(QueryException.class, () -> t.buildOrderBy(q, true));
        SelectQuery amounts = select("SELECT Amount FROM T GROUP BY Amount");
        t.setQueryModel(amounts);
        // Grouping by a column with no dimension flag is refused.
        assertThrows(QueryException.class, () -> t.buildGroupBy(amounts, false, false));
        SelectQuery quantities = select("SELECT Quantity FROM T GROUP BY Quantity");
        t.setQueryModel(quantities);
        // Grouping by a column flagged colIsDimension false is refused too.
        assertThrows(QueryException.class, () -> t.buildGroupBy(quantities, false, false));
        Dataset sales = new Dataset("Dataset_T", "TABLE");
        // The dataset's other:name property ("T") matches the table name used in the query.
        sales.setProperty("other:name", "T");
        SaqlQueryBuilder dialect = new SaqlQueryBuilder();
        dialect.setCatalog(metadata());
        // A UNION query comes out with an OFFSET 0 LIMIT 10000 suffix added.
        assertTrue(new SqlGenerator(dialect, Query.parse("SELECT Region FROM T UNION SELECT Region FROM T").getStatement(), sales, new Response()).buildSql()
                .endsWith(" OFFSET 0 LIMIT 10000"));
    }

    @Test
    void pushdownDeciders() throws Exception {
        try (AnalyticsStandIn api = new AnalyticsStandIn("stubs/analytics-data.json")) {
            Connection2 c = new Connection2();
            c.set("InstanceUrl", api.getUrl());
            c.set("OAuthAccessToken", api.getToken());
            Row settings = new Row();
            settings.set("PageSize", "100");
            // In order: a plain dataset query, the same filter against a lens, an arithmetic
            // filter with a limit, and a bare LIMIT 500.
            String[] sqls = { "SELECT Region, Amount FROM Dataset_Sales WHERE Region = 'East'",
                    "SELECT Region FROM Lens_SalesByRegion WHERE Region = 'East'",
                    "SELECT Region FROM Dataset_Sales WHERE Amount + 1 > 3 LIMIT 5", "SELECT Region FROM Dataset_Sales LIMIT 500" };
            QueryCapabilities[] deciders = { new LensQueryFilter(), new AggregatePushdown() };
            // Both deciders are expected to give the same plan for each of the four queries.
            for (QueryCapabilities decider : deciders) {
                decider.configure(c, settings);
                // A null unsupported map means every clause can be pushed down.
                assertNull(decider.plan(select(sqls[0])).getUnsupported(), decider.getClass().getSimpleName());
                assertEquals(List.of(ColumnKey.Select, ColumnKey.Where), sortedKeys(decider.plan(select(sqls[1]))));
                assertEquals(List.of(ColumnKey.Where, ColumnKey.Limit), sortedKeys(decider.plan(select(sqls[2]))));
                assertEquals(List.of(ColumnKey.Limit), sortedKeys(decider.plan(select(sqls[3]))));
            }
            QueryPlan ordered = deciders[0].plan(select("SELECT Region FROM Dataset_Sales ORDER BY Region"));
            assertEquals(List.of(ColumnKey.OrderBy), sortedKeys(ordered));
            assertEquals(List.of(ColumnKey.Select), sortedKeys(deciders[0].plan(select("SELECT UPPER(Region) FROM Dataset_Sales"))));
            // Changing this setting after the loop affects only the deciders configured after it.
            settings.set("HandleAPINullIssues", "false");
            LensQueryFilter counting = new LensQueryFilter();
            counting.configure(c, settings);
            assertNull(counting.plan(select("SELECT Region, COUNT(*) FROM Dataset_Sales GROUP BY Region")).getUnsupported());
            AggregatePushdown grouping = new AggregatePushdown();
            grouping.configure(c, settings);
            assertNull(grouping.plan(select("SELECT Region, SUM(Amount) FROM Dataset_Sales GROUP BY Region")).getUnsupported());
            // Grouping by the measure column is flagged as an unsupported GROUP BY rather than
            // thrown.
            assertEquals(List.of(ColumnKey.GroupBy), sortedKeys(grouping.plan(select("SELECT Amount FROM Dataset_Sales GROUP BY Amount"))));
        }
    }

    /**
     * Sorting the keys by their natural order lets the assertions compare exact lists whatever
     * order the plan's map returns them in.
     */
    private static List<ColumnKey> sortedKeys(QueryPlan plan) {
        return plan.getUnsupportedByRank().keySet().stream().sorted().toList();
    }
}

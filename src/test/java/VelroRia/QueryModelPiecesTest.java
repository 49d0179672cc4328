package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class QueryModelPiecesTest {

    private static SelectQuery select(String sql) throws Exception {
        return (SelectQuery) Query.parse(sql).getSelect();
    }

    private static boolean pseudo(ColumnBinding binding) {
        return binding != null && "true".equals(binding.getColumn().getAttribute("IsPseudoColumn"));
    }

    private static void flatten(ExpressionArg e, List<ComparisonExpression> out) {
        if (e instanceof LogicalExpression) {
            flatten(((LogicalExpression) e).getLeft(), out);
            flatten(((LogicalExpression) e).getRight(), out);
        } else {
            out.add((ComparisonExpression) e);
        }
    }

    @Test
    void pseudoColumnsAreMarked() throws Exception {
        ConnectorConfig config = new ConnectorConfig("yyyy-MM-dd");
        config.set(ConfigKey.PseudoColumns, "Sales.Region, [Other].[X]");
        config.set(ConfigKey.PseudoFunctions, "NOW");
        List<String> attributes = List.of("IsPseudoColumn", "true");
        Hashtable<String, TableMetadata> metadata = new Hashtable<>();
        metadata.put("Sales", new TableMetadata(new ColumnInfo[] { new ColumnInfo("Mode", 12, 10, new ArrayList<>(attributes)),
                new ColumnInfo("Amount", 8, 0) }));
        SelectQuery q = select("SELECT * FROM Sales WHERE Region = 'EU' AND Mode IN ('a') AND Amount > 1 AND X = 2 "
                + "AND NOW() > 0 AND Id IN (SELECT Id FROM Other WHERE X = 1)");
        new PseudoColumnMarker(config, metadata).visitQuery(q);
        List<ComparisonExpression> comparisons = new ArrayList<>();
        flatten(q.getWhere(), comparisons);
        assertTrue(pseudo(((ColumnReference) comparisons.get(0).getLeft()).getBinding()));
        assertTrue(pseudo(((ColumnReference) comparisons.get(1).getLeft()).getBinding()));
        assertNull(((ColumnReference) comparisons.get(2).getLeft()).getBinding());
        assertNull(((ColumnReference) comparisons.get(3).getLeft()).getBinding());
        assertTrue(pseudo(((FunctionCall) comparisons.get(4).getLeft()).getBinding()));
        SelectQuery sub = ((SubqueryExpression) comparisons.get(5).getRight()).getQuery();
        assertTrue(pseudo(((ColumnReference) ((ComparisonExpression) sub.getWhere()).getLeft()).getBinding()));

        SelectQuery aliased = select("SELECT * FROM Sales s WHERE s.Region = 'EU' AND s.Mode = 'a'");
        new PseudoColumnMarker(config, metadata).visitQuery(aliased);
        comparisons.clear();
        flatten(aliased.getWhere(), comparisons);
        assertTrue(pseudo(((ColumnReference) comparisons.get(0).getLeft()).getBinding()));
        assertTrue(pseudo(((ColumnReference) comparisons.get(1).getLeft()).getBinding()));
    }

    @Test
    void piecesWorkOnAParsedQuery() throws Exception {
        WildcardColumn star = new WildcardColumn();
        star.addSource(FieldDescriptor.named("Src").build());
        assertEquals("Src", star.getTableName());
        star.addTable(FieldDescriptor.named("Tab").build());
        star.setRange(2, 5);
        assertEquals("{ Tab[2,5] }", star.toString());

        SelectQuery q = select("SELECT a, b AS bb, c, d, e FROM cat.sch.T");
        SessionOptions options = new SessionOptions(q, true, SessionOptions.Mode.Full);
        options.getCache().add((CallableExpression) q.getSelectList().get(0));
        options.addExclusion(FieldDescriptor.named("x").withAlias("Alias").build());
        SessionOptions copy = (SessionOptions) options.clone();
        assertTrue(copy.isModeFull() && copy.isCacheEnabled());
        assertEquals(1, copy.getCache().size());
        assertTrue(copy.isExcluded(FieldDescriptor.named("y").withAlias("ALIAS").build()));
        assertEquals("T", copy.getTableName());
        assertTrue(new SessionOptions(q).isModeNone());

        AbstractTableSource source = new AbstractTableSource(new TableDefinition("cat", "sch", "T"), new ColumnInfo[0]) {
        };
        source.setContext(new QueryContext(new Query(q)));
        ResultColumn[] columns = source.getColumns();
        assertEquals(5, columns.length);
        assertEquals("bb", columns[1].getColumnAlias());
        assertEquals("sch", columns[4].getSchema());

        List<String> suffixes = new ArrayList<>();
        List<ExpressionList<SelectItem>> batches = new BatchedRequestSplitter(new QueryRunner(),
                new DataProvider(new ConnectionSettings(2)), new DataQuery(q)).split(suffixes);
        assertEquals(3, batches.size());
        assertEquals(1, batches.get(2).size());
        assertEquals(List.of("_0", "_2", "_4"), suffixes);

        TargetWrapper target = new TargetWrapper(new DataTarget());
        target.addAll(columns);
        target.execute(new Vector<>(List.of("1", "2")));
        assertEquals(5, target.getTarget().getColumns().size());
        assertEquals(1, target.getTarget().getRows().size());
    }

    @Test
    void metadataIsCachedFromItsSource() throws Exception {
        int[] calls = { 0, 0 };
        MetadataSource source = new MetadataSource() {
            public ColumnInfo[] getColumns(String c, String s, String t) {
                calls[0]++;
                return new ColumnInfo[] { new ColumnInfo(t + "_id", 4, 0) };
            }

            public Dataset[] getForeignKeys(String c, String s, String t) {
                calls[1]++;
                return t.equals("none") ? new Dataset[0] : new Dataset[] { new Dataset("fk_" + t, "FOREIGN") };
            }

            public Dataset[] getExportedKeys(String c, String s, String t) {
                return t.equals("z") ? null : new Dataset[] { new Dataset("ek_" + t, "EXPORTED") };
            }

            public String getProductName() {
                return "Wave";
            }

            public String getProductVersion() {
                return "v1";
            }
        };
        CachingMetadataProvider provider = new CachingMetadataProvider(source);
        assertEquals("a_id", provider.getColumns(null, null, "a")[0].getColumnName());
        provider.getColumns(null, null, "A");
        provider.getColumns(null, null, "b");
        assertEquals(2, calls[0]);
        assertEquals("fk_a", provider.getForeignKeys(null, null, "a")[0].getName());
        provider.getForeignKeys(null, null, "a");
        provider.getForeignKeys(null, null, "none");
        provider.getForeignKeys(null, null, "none");
        assertEquals(3, calls[1]);
        assertEquals("ek_a", provider.getExportedKeys(null, null, "a")[0].getName());
        assertEquals(0, provider.getExportedKeys(null, null, "z").length);
        assertEquals("Wave", provider.getProductName());
        provider.clearCache();
        provider.getColumns(null, null, "a");
        assertEquals(3, calls[0]);
    }
}

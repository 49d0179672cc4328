package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RewriteRulesTest {

    private final List<Exception> errors = new ArrayList<>();

    private static SelectQuery select(String sql) throws Exception {
        return (SelectQuery) Query.parse(sql).getStatement();
    }

    @Test
    void andSimplifierDropsTheRedundantIn() throws Exception {
        SelectQuery q = select("SELECT f FROM top WHERE top.f IN (SELECT f FROM top) AND g = 1");
        new AndSimplifier(null, errors).process(q, new QueryScope(), new TableVisitContext());
        assertEquals("SELECT f FROM top WHERE g = 1", q.toSql());
        String kept = "SELECT f FROM top WHERE f IN (SELECT f FROM top WHERE h = 2) AND g = 1";
        SelectQuery same = select(kept);
        new AndSimplifier(null, errors).process(same, new QueryScope(), new TableVisitContext());
        assertEquals(select(kept).toSql(), same.toSql());
    }

    @Test
    void joinNormalizerSplitsAFullJoin() throws Exception {
        SelectQuery q = select("SELECT a.x, b.y FROM a FULL JOIN b ON a.id = b.id WHERE a.x > 1 ORDER BY a.x LIMIT 5");
        new JoinNormalizer(null, errors).process(q, new QueryScope(), new TableVisitContext());
        assertEquals("SELECT q0.* FROM (SELECT a.x, b.y FROM a LEFT JOIN b ON a.id = b.id WHERE a.x > 1"
                + " UNION SELECT a.x, b.y FROM a RIGHT JOIN b ON a.id = b.id WHERE a.x > 1 ORDER BY x LIMIT 5) AS q0", q.toSql());
        SelectQuery inner = select("SELECT x FROM a LEFT JOIN b ON a.id = b.id");
        new JoinNormalizer(null, errors).process(inner, new QueryScope(), new TableVisitContext());
        assertEquals("SELECT x FROM a LEFT JOIN b ON a.id = b.id", inner.toSql());
    }

    @Test
    void tupleRewriterResolvesSymbols() throws Exception {
        SelectQuery q = select("SELECT a, CURRENT_DATE AS today, COALESCE(b, CURRENT_DATE) FROM t");
        Object a = q.getSelectList().get(0);
        new TupleRewriter(null, errors).rewrite(q, null, new VariableGenerator());
        assertSame(a, q.getSelectList().get(0));
        Literal today = (Literal) q.getSelectList().get(1);
        assertEquals(java.time.LocalDate.now().toString(), today.getText());
        assertEquals("today", today.getAlias());
        assertTrue(((FunctionCall) q.getSelectList().get(2)).getArguments().get(1) instanceof Literal);
        SelectQuery cased = select("SELECT CASE WHEN d < CURRENT_DATE AND d <> CURRENT_DATE THEN 1 ELSE 0 END AS late FROM t");
        new TupleRewriter(null, errors).rewrite(cased, null, new VariableGenerator());
        String now = "'" + java.time.LocalDate.now() + "'";
        assertEquals("SELECT CASE WHEN (d < " + now + " AND d <> " + now + ") THEN 1 ELSE 0 END AS late FROM t", cased.toSql());
    }

    @Test
    void nestedQueryRewriterJoinsAScalarSubquery() throws Exception {
        SelectQuery q = select("SELECT t.a, (SELECT SUM(d.v) FROM d WHERE d.f = t.a) AS total FROM t");
        new NestedQueryRewriter(null, errors).rewriteNode(q, null, new Scope());
        assertEquals("SELECT t.a, NESTED_QUERY1.total FROM t LEFT JOIN (SELECT SUM(d.v) AS total, d.f FROM d GROUP BY d.f)"
                + " AS NESTED_QUERY1 ON NESTED_QUERY1.f = t.a", q.toSql());
        String grouped = "SELECT t.a, (SELECT MAX(d.v) FROM d WHERE d.f = t.a) AS m FROM t GROUP BY t.a";
        SelectQuery same = select(grouped);
        new NestedQueryRewriter(null, errors).rewriteNode(same, null, new Scope());
        assertEquals(select(grouped).toSql(), same.toSql());
        SelectQuery sum = select("SELECT d.v FROM d WHERE d.f + 1 = 2");
        assertEquals("(n.f + 1) = 2", ExpressionRewriter.replaceTable(sum.getWhere(), null, new TableReplacement(sum.getFrom(), FieldDescriptor.named("n").build())).toString());
    }

    @Test
    void existsBecomesASemiOrAntiJoin() throws Exception {
        SelectQuery q = select("SELECT t.a FROM t WHERE EXISTS (SELECT 1 FROM u WHERE u.id = t.id AND u.ok = 1) AND "
                + "NOT EXISTS (SELECT 1 FROM v WHERE t.id = v.tid) AND t.a > 0");
        new ExistsJoinChecker(new QueryScope(), errors).run(q, new TableVisitContext());
        assertEquals("SELECT t.a FROM t LEFT JOIN (SELECT DISTINCT u.id AS c0 FROM u WHERE u.ok = 1) AS exists0 ON exists0.c0 = t.id"
                + " LEFT JOIN (SELECT DISTINCT v.tid AS c0 FROM v) AS exists1 ON exists1.c0 = t.id"
                + " WHERE ((exists0.c0 IS NOT NULL AND exists1.c0 IS NULL) AND t.a > 0)", q.toSql());
        SelectQuery plain = select("SELECT a FROM t WHERE a IN (1, 2)");
        new ExistsJoinChecker(new QueryScope(), errors).run(plain, new TableVisitContext());
        assertEquals("SELECT a FROM t WHERE a IN (1, 2)", plain.toSql());
        assertTrue(errors.isEmpty());
    }

    @Test
    void joinEliminatorRemovesAnUnusedInnerJoin() throws Exception {
        SelectQuery q = select("SELECT a.x FROM a INNER JOIN b ON a.bid = b.id INNER JOIN c ON a.cid = c.id WHERE c.z = 1");
        new EquiInnerJoinVisitor(null, errors).run(q, new VariableGenerator());
        assertEquals("SELECT a.x FROM a INNER JOIN c ON a.cid = c.id WHERE c.z = 1", q.toSql());
        SelectQuery star = select("SELECT * FROM a INNER JOIN b ON a.bid = b.id");
        new EquiInnerJoinVisitor(null, errors).run(star, new VariableGenerator());
        assertEquals("SELECT * FROM a INNER JOIN b ON a.bid = b.id", star.toSql());
        for (String used : new String[] { "SELECT s.name FROM staff s JOIN badge b ON s.bid = b.id WHERE EXISTS (SELECT 1 FROM log g WHERE g.bid = b.id)",
                "SELECT s.name, (SELECT MAX(g.at) FROM log g WHERE g.bid = b.id) AS last FROM staff s JOIN badge b ON s.bid = b.id" }) {
            SelectQuery kept = select(used);
            new EquiInnerJoinVisitor(null, errors).run(kept, new VariableGenerator());
            assertEquals(select(used).toSql(), kept.toSql());
        }
    }

    @Test
    void criteriaNotVisitorRejectsNotOverASubquery() throws Exception {
        CriteriaNotVisitor visitor = new CriteriaNotVisitor(null, errors);
        visitor.run(select("SELECT a FROM t WHERE NOT a = 1 AND b NOT LIKE 'x%'"), new VisitorState());
        visitor.run(select("SELECT a FROM t WHERE a = 1"), new VisitorState());
        assertTrue(errors.isEmpty());
        visitor.run(select("SELECT a FROM t WHERE NOT EXISTS (SELECT 1 FROM u)"), new VisitorState());
        visitor.run(select("SELECT a FROM t WHERE a NOT IN (SELECT b FROM u)"), new VisitorState());
        assertEquals(2, errors.size());
    }

    @Test
    void distinctLimitBecomesAGroupBy() throws Exception {
        SelectQuery q = select("SELECT DISTINCT a, b AS bb FROM t LIMIT 10");
        new DistinctLimitRule(null, errors).run(q, null);
        assertEquals("SELECT a, b AS bb FROM t GROUP BY a, b LIMIT 10", q.toSql());
        SelectQuery noLimit = select("SELECT DISTINCT a FROM t");
        new DistinctLimitRule(null, errors).run(noLimit, null);
        assertEquals("SELECT DISTINCT a FROM t", noLimit.toSql());
        SelectQuery summed = select("SELECT DISTINCT SUM(amt) + 1 AS x FROM t LIMIT 2");
        new DistinctLimitRule(null, errors).run(summed, null);
        assertEquals(select("SELECT DISTINCT SUM(amt) + 1 AS x FROM t LIMIT 2").toSql(), summed.toSql());
        new DistinctLimitRule(null, errors).run(select("SELECT DISTINCT * FROM t LIMIT 1"), null);
        assertEquals(1, errors.size());
    }
}

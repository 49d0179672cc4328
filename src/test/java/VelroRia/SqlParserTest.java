package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Round-trip tests of Query.parse: statements are parsed into the model and, where checked,
 * printed back with toSql and compared.
 */
class SqlParserTest {

    @Test
    void selectParsesIntoTheModel() throws Exception {
        // One statement covers every clause, so a change in any clause parser shows up here. The
        // casts below depend on the item order of this select list.
        Query q = Query.parse("SELECT a, b AS bb, SUM(c) total, COUNT(*), price * qty AS amount, "
                + "CASE WHEN x > 1 THEN 'big' ELSE 'small' END size FROM [Sales Data] s "
                + "WHERE a = 'x' AND (b > 2 OR NOT c IN (1, 2)) AND d LIKE 'ab%' AND e IS NOT NULL "
                + "GROUP BY a, b HAVING SUM(c) > 10 ORDER BY a DESC, b LIMIT 10 OFFSET 5");
        SelectQuery s = (SelectQuery) q.getSelect();
        assertEquals(StatementType.SELECT, q.getStatementType());
        assertEquals("Sales Data", s.getTableName());
        assertEquals("s", s.getFrom().getAlias());
        ExpressionList items = s.getSelectItems();
        assertEquals("bb", ((SelectItem) items.get(1)).getAlias());
        FunctionCall sum = (FunctionCall) items.get(2);
        assertEquals("SUM", sum.getName());
        assertEquals("total", sum.getAlias());
        assertEquals("c", ((ColumnReference) sum.getArguments().get(0)).getName());
        // Arithmetic in a select item is held as a function named "expr" whose first argument is
        // the operator as a literal.
        FunctionCall product = (FunctionCall) items.get(4);
        assertEquals("expr", product.getName());
        assertEquals("*", ((Literal) product.getArguments().get(0)).getText());
        // A CASE becomes a function named "case". A searched CASE has no operand, so argument 0 is
        // null, and one WHEN branch with an ELSE gives four arguments in all.
        FunctionCall size = (FunctionCall) items.get(5);
        assertEquals("case", size.getName());
        assertNull(size.getArguments().get(0));
        assertEquals(4, size.getArguments().size());
        // The count is 2, so the SUM in HAVING adds no count of its own.
        assertEquals(2, s.getAggregateCount());

        // AND nests to the left: the last conjunct (IS NOT NULL) is the right child of the root,
        // and the bracketed OR is the right child of the second AND down.
        LogicalExpression where = (LogicalExpression) s.getWhere();
        assertEquals(LogicalOperator.And, where.getOperator());
        ComparisonExpression notNull = (ComparisonExpression) where.getRight();
        assertEquals(ComparisonOperator.IS_NOT, notNull.getOperator());
        LogicalExpression inner = (LogicalExpression) ((LogicalExpression) ((LogicalExpression) where.getLeft()).getLeft()).getRight();
        assertEquals(LogicalOperator.Or, inner.getOperator());
        ComparisonExpression in = (ComparisonExpression) inner.getRight();
        assertEquals(ComparisonOperator.NOT_IN, in.getOperator());
        assertEquals(2, ((ParameterValue) in.getRight()).getValues().length);
        assertEquals(2, s.getGroupBy().size());
        assertEquals(ComparisonOperator.BIGGER, ((ComparisonExpression) s.getHaving()).getOperator());
        assertEquals(SortDirection.Desc, s.getOrderBy().get(0).getDirection());
        assertEquals(10, s.getLimit());
        assertEquals(5, s.getOffset());
        // Printing and re-parsing must give the same SQL, which guards toSql against dropping
        // brackets or aliases.
        assertEquals(s.toSql(), Query.parse(s.toSql()).getStatement().toSql());
        // NOT is pushed inward: < flips to >=, = to <>, AND and OR swap, and EXISTS keeps an
        // explicit NOT.
        assertEquals("SELECT a FROM t WHERE (a >= 1 OR (b <> 2 AND NOT (EXISTS (SELECT 1 FROM u))))",
                Query.parse("SELECT a FROM t WHERE NOT (a < 1 AND (b = 2 OR EXISTS (SELECT 1 FROM u)))").getStatement().toSql());

        SelectQuery joined = (SelectQuery) Query.parse("SELECT t.*, u.name FROM t INNER JOIN u ON t.id = u.tid "
                + "FULL OUTER JOIN v USING (id) WHERE EXISTS (SELECT 1 FROM w WHERE w.id = t.id)").getSelect();
        assertTrue(joined.getSelectList().get(0) instanceof TableStarItem);
        assertEquals("t", ((ColumnReference) ((ComparisonExpression) joined.getJoinConditions().get(0).getCondition()).getLeft()).getTableName());
        assertEquals(JoinType.FULL, joined.getJoinConditions().get(1).getType());
        assertTrue(joined.getWhere() instanceof QuantifiedPredicate);
        // UNION nests to the right, and a trailing LIMIT binds to the outermost union, not to the
        // last select.
        UnionQuery union = (UnionQuery) Query.parse("SELECT a FROM t UNION SELECT a FROM u UNION SELECT a FROM v LIMIT 3").getSelect();
        assertEquals(3, union.getLimit());
        assertEquals("v", ((SelectQuery) ((UnionQuery) union.getRight()).getRight()).getTableName());
        // A bracketed select keeps its own LIMIT and ORDER BY, so the outer union has no limit and
        // reports -1.
        String bracketed = "(SELECT a FROM t1 LIMIT 2) UNION (SELECT a FROM t2 ORDER BY a LIMIT 3)";
        UnionQuery sides = (UnionQuery) Query.parse(bracketed).getSelect();
        assertEquals(bracketed, sides.toSql());
        assertEquals(-1, ((UnionQuery) Query.parse(sides.toSql()).getSelect()).getLimit());
        assertEquals("SELECT a FROM t INTERSECT ALL SELECT a FROM u", Query.parse("SELECT a FROM t INTERSECT ALL SELECT a FROM u").getSelect().toSql());
    }

    @Test
    void writesAndOtherStatementsParse() throws Exception {
        Query insert = Query.parse("INSERT INTO [Sales] (Id, Name, Amount) VALUES ('1', 'Acme', -12.5)");
        assertEquals(StatementType.INSERT, insert.getStatementType());
        assertEquals("Sales", insert.getQueryObject().getTableName());
        SelectItem amount = (SelectItem) insert.getQueryObject().getSelectItems().get(2);
        assertEquals("Amount", amount.getAlias());
        assertEquals("-12.5", amount.getDefault().getLiteral().asString(""));
        Query upsert = Query.parse("UPSERT INTO Sales (Id, Name) SELECT Id, Name FROM Other");
        assertEquals(StatementType.UPSERT, upsert.getStatementType());
        assertEquals("Other", upsert.getSpec().getSourceQuery().getTableName());
        assertEquals(2, upsert.getSpec().getColumns().size());
        Query delete = Query.parse("DELETE FROM Sales WHERE Id IN (SELECT Id FROM Sales WHERE Amount < 0)");
        assertEquals("SELECT Id FROM Sales WHERE Amount < 0", delete.getQueryInfo().getSelectClause().toSql());
        // A DELETE with no subquery has a null select clause.
        assertNull(Query.parse("DELETE FROM Sales WHERE Id = '3'").getQueryInfo().getSelectClause());

        // A quoted user and host pair is joined into one name with '@'.
        SqlParser parser = new SqlParser("CREATE USER IF NOT EXISTS 'bob'@'localhost' IDENTIFIED BY 'secret'");
        CreateUserStatement user = (CreateUserStatement) parser.parseStatement();
        assertEquals("bob@localhost", user.getUserName());
        assertTrue(user.isIfNotExists());
        assertEquals("carol", ((CreateUserStatement) Query.parse("CREATE USER carol IDENTIFIED BY 'x'").getStatement()).getUserName());
        // All of these keywords map to the single TRANSACTION type.
        for (String keyword : new String[] { "COMMIT", "ROLLBACK", "BEGIN TRANSACTION", "LOCK TABLES t", "UNLOCK TABLES" }) {
            assertEquals(StatementType.TRANSACTION, Query.parse(keyword).getStatementType());
        }
        ColumnReference column = SqlParser.parseColumnReference(new SqlTokenizer("[My Table].[My Col]"));
        assertEquals("My Table", column.getTableName());
        assertEquals("My Col", column.getName());
        // Empty input yields null, not an error.
        assertNull(SqlParser.parseColumnReference(new SqlTokenizer("")));
        assertEquals("db", FieldDescriptor.parse("[db].[dbo].[t 1]").getCatalog());
    }

    @Test
    void syntaxErrorsGiveTheirPosition() {
        // Positions are zero-based offsets of the offending token. For example, FROM in "SELECT a,
        // FROM t" starts at 10. An unterminated string reports its remainder from the opening
        // quote at 7. "extra" is taken as an alias, so "junk" is the first unexpected token.
        String[][] cases = { { "SELECT a, FROM t", "Unexpected 'FROM' at position 10." },
                { "SELECT a FROM t WHERE", "Unexpected end of the statement." },
                { "SELECT a FROM t LIMIT x", "Expected a whole number but found 'x' at position 22." },
                { "SELECT 'abc FROM t", "Unexpected 'abc FROM t' at position 7." },
                { "INSERT INTO t (a) VALUES (1, 2)", "There are more values than columns at position 29." },
                { "CREATE USER IDENTIFIED BY 'x'", "Expected IDENTIFIED but found 'BY' at position 23." },
                { "DROP TABLE t", "Unexpected 'DROP' at position 0." },
                { "SELECT a FROM t extra junk", "Unexpected 'junk' at position 22." } };
        for (String[] c : cases) {
            QueryException e = assertThrows(QueryException.class, () -> Query.parse(c[0]), c[0]);
            assertEquals(c[1], e.getMessage(), c[0]);
        }
        // A trailing token after a column reference is an error, not ignored.
        assertThrows(QueryException.class, () -> SqlParser.parseColumnReference(new SqlTokenizer("a.b c")));
    }
}

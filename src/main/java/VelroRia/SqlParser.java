/*
 * Turns the tokenizer's token list into query objects by recursive descent: parseStatement picks a
 * statement form from the first token, and each parse method reads its part through peek, accept,
 * expect and next, which all move one shared index over the list. Conditions and expressions
 * descend by precedence (OR, AND, NOT, predicates, then + - ||, then * / %, then unary signs and
 * primaries), each binary level folding left to right. Every method leaves the index on the last
 * token it used, and unexpected reports the token that follows it. Running out of tokens shows up
 * as END tokens, never as reads past the list.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parses SQL into the query model: SELECT (with joins, UNION, GROUP BY, HAVING, ORDER BY, LIMIT,
 * OFFSET), INSERT and UPSERT (VALUES or a SELECT), DELETE, CREATE USER and the transaction
 * keywords. Arithmetic becomes {@link ExpressionColumn}s, CASE the function "case". The parser
 * stands on its current token (the last one read); a syntax error throws with its position.
 */
public class SqlParser {

    /**
     * Words that isName will not take as a bare alias and that parsePrimary rejects as a column or
     * function name; parseName still accepts them, so a table or column may be named order where
     * only a name can stand.
     */
    private static final Set<String> RESERVED = Set.of("FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET",
            "UNION", "INTERSECT", "EXCEPT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "ON", "USING",
            "AND", "OR", "NOT", "AS", "SELECT", "INTO", "VALUES", "WHEN", "THEN", "ELSE", "END", "IS", "IN", "LIKE",
            "BETWEEN", "BY", "ASC", "DESC", "WITH");

    /**
     * The tokenizer's own list, not a copy; its last entry is the END token the tokenizer appends,
     * and the clamping in peek, ahead and next depends on that.
     */
    private final List<Token> tokens;
    /**
     * Index of the last token read; -1 before the first read, so the first peek or next gives
     * token 0.
     */
    private int index = -1;

    public SqlParser(String sql) {
        this(new SqlTokenizer(sql));
    }

    public SqlParser(SqlTokenizer tokenizer) {
        this.tokens = tokenizer.getTokens();
    }

    /**
     * The last token read, or before any, an invalid one at the start.
     */
    public Token current() {
        return index < 0 ? new Token(SqlTokenizer.INVALID, "", 0) : tokens.get(index);
    }

    public Token peek() {
        // Looks one token ahead without moving; at the end it keeps returning the last token, END.
        return tokens.get(Math.min(index + 1, tokens.size() - 1));
    }

    private Token ahead(int n) {
        // ahead(1) is the same token as peek(), and ahead(2) is the one after it; both are clamped
        // to END like peek.
        return tokens.get(Math.min(index + n, tokens.size() - 1));
    }

    public Token next() {
        // Reading at the end leaves index on END and returns END again, so loops that wait for a
        // token stop there with a mismatch.
        index = Math.min(index + 1, tokens.size() - 1);
        return tokens.get(index);
    }

    /**
     * Reads the next token, which must be the keyword or symbol given.
     */
    public Token expect(String keyword) throws QueryException {
        Token t = next();
        // The error names the token actually read, which next has already consumed.
        if (!t.is(keyword)) {
            throw error("Expected " + keyword + " but found '" + t.text + "' at position " + t.position + ".");
        }
        return t;
    }

    public QueryException error(String message) {
        return new QueryException("Syntax", message);
    }

    /**
     * Where the current token starts in the text.
     */
    public int position() {
        return current().position;
    }

    private boolean accept(String keyword) {
        // Consumes the token only on a match, so a failed accept leaves the index unchanged and
        // the caller can try another keyword.
        if (peek().is(keyword)) {
            next();
            return true;
        }
        return false;
    }

    private QueryException unexpected() {
        // Describes the token after the current one, the one the parser could not use;
        // parsePrimary steps the index back first so that the token it just read becomes this one.
        Token t = peek();
        return error(t.getType() == SqlTokenizer.END ? "Unexpected end of the statement."
                : "Unexpected '" + t.text + "' at position " + t.position + ".");
    }

    /**
     * Parses the one statement of the text.
     */
    public QueryObject parseStatement() throws Exception {
        // The first token is only peeked, so each statement parser reads its own opening keyword;
        // CREATE is consumed here before the parser is handed to CreateUserStatement.
        Token first = peek();
        QueryObject statement;
        if (first.is("SELECT") || first.is("(")) {
            statement = parseSelectStatement();
        } else if (first.is("INSERT") || first.is("UPSERT")) {
            statement = parseInsert();
        } else if (first.is("DELETE")) {
            statement = parseDelete();
        } else if (first.is("CREATE")) {
            next();
            statement = new CreateUserStatement(this);
        } else if (Set.of("LOCK", "COMMIT", "ROLLBACK", "UNLOCK", "BEGIN", "END", "TRANSACTION").contains(first.text.toUpperCase())) {
            next();
            statement = new TransactionStatement(this, null);
            while (peek().getType() != SqlTokenizer.END && !peek().is(";")) {
                next();
            }
        } else {
            throw unexpected();
        }
        // One optional semicolon may close the statement; anything after it, such as a second
        // statement, is a syntax error.
        accept(";");
        if (peek().getType() != SqlTokenizer.END) {
            throw unexpected();
        }
        return statement;
    }

    /**
     * A query: SELECTs joined by set operations, then its ORDER BY, LIMIT and OFFSET.
     */
    public QuerySpecification parseSelectStatement() throws QueryException {
        QuerySpecification query = parseSelectCore(null);
        // Set operations fold left to right with no precedence among them. A run of the same
        // operator extends one UnionQuery: A UNION B UNION C gives one union of A, B and C, while
        // A UNION B EXCEPT C makes the union of A and B the left side of an EXCEPT with C.
        while (peek().is("UNION") || peek().is("INTERSECT") || peek().is("EXCEPT")) {
            // ALL looks up the constant whose name is the operator's string form followed by _ALL,
            // so UNION ALL selects UNION_ALL.
            SetOperator operator = SetOperator.valueOf(next().text.toUpperCase());
            if (accept("ALL")) {
                operator = SetOperator.valueOf(operator + "_ALL");
            }
            SelectQuery right = parseSelectCore(null);
            if (!(query instanceof UnionQuery) || ((UnionQuery) query).getOperator() != operator) {
                UnionQuery union = new UnionQuery(query, null);
                union.setOperator(operator);
                query = union;
            }
            ((UnionQuery) query).add(right);
        }
        // The tail is read once, after the last SELECT, so an ORDER BY, LIMIT or OFFSET at the end
        // applies to the whole set operation.
        parseTail(query);
        return query;
    }

    private SelectQuery parseSubquery(ConnectionBase parent) throws QueryException {
        // A nested query takes one SELECT and its tail but no set operation.
        SelectQuery query = parseSelectCore(parent);
        parseTail(query);
        return query;
    }

    private SelectQuery parseSelectCore(ConnectionBase parent) throws QueryException {
        // A parenthesized core recurses through parseSubquery, so (SELECT ... ORDER BY ...) keeps
        // its own tail and the same parent.
        if (accept("(")) {
            SelectQuery inner = parseSubquery(parent);
            expect(")");
            return inner;
        }
        expect("SELECT");
        SelectQuery query = new SelectQuery((DatabaseSet) null);
        // Links the query to the enclosing query or statement passed in; null at the top level.
        query.parent = parent;
        query.setDistinct(accept("DISTINCT"));
        // ALL is the default, so it is only consumed.
        accept("ALL");
        ExpressionList items = new ExpressionList();
        do {
            items.add(parseSelectItem(query));
        } while (accept(","));
        query.setSelectList(items);
        if (accept("FROM")) {
            query.setFrom(parseFrom(query));
        }
        if (accept("WHERE")) {
            query.setWhere(parseBoolean(query));
        }
        if (accept("GROUP")) {
            expect("BY");
            ExpressionList groupBy = new ExpressionList();
            do {
                // GROUP BY () is the empty grouping set: peek is ( and ahead(2), the token after
                // it, is ).
                if (peek().is("(") && ahead(2).is(")")) {
                    next();
                    next();
                    groupBy.add(new EmptyExpression());
                } else {
                    groupBy.add(parseExpression(query));
                }
            } while (accept(","));
            // WITH is reserved, so no expression or alias swallows it; here it must be followed by
            // ROLLUP.
            boolean rollup = accept("WITH");
            if (rollup) {
                expect("ROLLUP");
            }
            query.setGroupBy(groupBy, rollup);
        }
        if (accept("HAVING")) {
            query.setHaving(parseBoolean(query));
        }
        return query;
    }

    private void parseTail(QuerySpecification query) throws QueryException {
        if (accept("ORDER")) {
            expect("BY");
            ExpressionList<OrderItem> orderBy = new ExpressionList<OrderItem>();
            do {
                // ORDER BY expressions are parsed with no parent query; an unqualified name
                // matching a select alias is then swapped for that select item.
                ExpressionArg expression = aliased(query, parseExpression(null));
                // Ascending unless DESC is given; an ASC keyword is consumed either way.
                SortDirection direction = accept("DESC") ? SortDirection.Desc : SortDirection.Asc;
                accept("ASC");
                orderBy.add(new OrderItem(expression, direction));
            } while (accept(","));
            query.setOrderBy(orderBy);
        }
        if (accept("LIMIT")) {
            query.setLimit(parseCount());
        }
        if (accept("OFFSET")) {
            query.setOffset(parseCount());
            // OFFSET n, OFFSET n ROWS and OFFSET n ROW are all accepted.
            if (!accept("ROWS")) {
                accept("ROW");
            }
        }
    }

    /**
     * The select item an ORDER BY name stands for when it names the item's alias, else the expression.
     */
    private static ExpressionArg aliased(QuerySpecification query, ExpressionArg expression) {
        // Only an unqualified column reference can name an alias, and the first select item whose
        // alias equals it, ignoring case, wins: in SELECT SUM(x) AS total ... ORDER BY total the
        // ORDER BY item is that SUM(x) item.
        if (expression instanceof ColumnReference && ((ColumnReference) expression).getTable() == null) {
            for (SelectItem item : query.getSelectList()) {
                if (item.alias != null && item.alias.equalsIgnoreCase(((ColumnReference) expression).getName())) {
                    return item;
                }
            }
        }
        return expression;
    }

    private int parseCount() throws QueryException {
        Token t = next();
        // The token must be a number made only of digits, so 1.5, 1e3 or a negative value is
        // rejected; a digit string above Integer.MAX_VALUE passes this test and then makes
        // parseInt throw NumberFormatException.
        if (t.getType() != SqlTokenizer.NUMBER || !t.text.matches("\\d+")) {
            throw error("Expected a whole number but found '" + t.text + "' at position " + t.position + ".");
        }
        return Integer.parseInt(t.text);
    }

    private SelectItem parseSelectItem(ConnectionBase query) throws QueryException {
        // A bare * is a column reference with no table and the name *.
        if (accept("*")) {
            return new ColumnReference(null, "*");
        }
        // name.* is a table wildcard; the test uses peek, ahead(2) and ahead(3), so nothing is
        // consumed unless all three match.
        if (isName(peek()) && ahead(2).is(".") && ahead(3).is("*")) {
            String table = next().text;
            next();
            next();
            return new TableStarItem(FieldDescriptor.named(table).build());
        }
        ExpressionArg expression = parseExpression(query);
        String alias = parseAlias();
        // A scalar subquery gets its own item type; any other expression is itself a select item.
        SelectItem item = expression instanceof SubqueryExpression
                ? new ScalarSubquery((SubqueryExpression) expression, alias) : (SelectItem) expression;
        if (alias != null) {
            item.setAlias(alias);
        }
        return item;
    }

    private String parseAlias() throws QueryException {
        // After AS the alias may also be a quoted string; without AS only a quoted name or a bare
        // non-reserved word counts, so in SELECT a FROM t the FROM is not taken as an alias.
        if (accept("AS")) {
            Token t = next();
            if (!isName(t) && t.getType() != SqlTokenizer.STRING) {
                throw error("Expected an alias but found '" + t.text + "' at position " + t.position + ".");
            }
            return t.text;
        }
        return isName(peek()) ? next().text : null;
    }

    private static boolean isName(Token t) {
        // Quoted names are always names; a plain word is one unless its upper-case text is in
        // RESERVED.
        return t.getType() == SqlTokenizer.NAME || t.getType() == SqlTokenizer.WORD && !RESERVED.contains(t.text.toUpperCase());
    }

    private FieldDescriptor parseFrom(ConnectionBase query) throws QueryException {
        // Joins build up left to right, each new table joining the result so far: a JOIN b ON c
        // LEFT JOIN d USING (id) becomes join(join(a, b, INNER, c), d, LEFT, using [id]).
        FieldDescriptor from = parseTableReference(query);
        while (true) {
            // NATURAL is read before the join keyword and passed to JoinBuilder as a flag.
            boolean natural = accept("NATURAL");
            JoinType type;
            if (accept(",")) {
                // A comma between tables is a cross join.
                type = JoinType.CROSS;
            } else if (peek().is("JOIN") || peek().is("INNER") || peek().is("LEFT") || peek().is("RIGHT")
                    || peek().is("FULL") || peek().is("CROSS")) {
                // A bare JOIN is inner and is left for expect to consume; otherwise the leading
                // keyword is consumed and its upper-case text names the JoinType.
                type = peek().is("JOIN") ? JoinType.INNER : JoinType.valueOf(next().text.toUpperCase());
                accept("OUTER");
                expect("JOIN");
            } else {
                return from;
            }
            FieldDescriptor table = parseTableReference(query);
            BooleanExpression condition = null;
            List<String> using = null;
            // With neither ON nor USING, condition and using both stay null.
            if (accept("ON")) {
                condition = parseBoolean(query);
            } else if (accept("USING")) {
                expect("(");
                using = new ArrayList<>();
                do {
                    using.add(parseName());
                } while (accept(","));
                expect(")");
            }
            from = JoinBuilder.join(from, table, type, condition, using, natural);
        }
    }

    private FieldDescriptor parseTableReference(ConnectionBase query) throws QueryException {
        FieldDescriptor table;
        // A parenthesized table source is a subquery whose parent is the query being parsed.
        if (peek().is("(")) {
            next();
            SelectQuery subquery = parseSubquery(query);
            expect(")");
            table = FieldDescriptor.builder(subquery).build();
        } else {
            table = parseTableName(false);
        }
        String alias = parseAlias();
        return alias == null ? table : table.copyWithAlias(alias);
    }

    /**
     * A table name: [catalog.][schema.]name; the whole text when it stands alone.
     */
    public FieldDescriptor parseTableName(boolean whole) throws QueryException {
        // At most three dotted parts are read; the loop stops before a fourth dot and leaves it
        // for the caller.
        List<String> parts = new ArrayList<>();
        do {
            parts.add(parseName());
        } while (parts.size() < 3 && accept("."));
        // With whole set, the name must use up the rest of the text.
        if (whole && peek().getType() != SqlTokenizer.END) {
            throw unexpected();
        }
        // The last part is the table name, the first of three the catalog, and the part before the
        // name goes to with: db.dbo.t gives name t, catalog db, with dbo; dbo.t gives no catalog
        // and with dbo; t alone leaves both null.
        int n = parts.size();
        return FieldDescriptor.builder(parts.get(n - 1)).inCatalog(n == 3 ? parts.get(0) : null)
                .with(n >= 2 ? parts.get(n - 2) : (String) null).build();
    }

    private String parseName() throws QueryException {
        Token t = next();
        // Unlike isName, this accepts reserved words, since only a name can stand where it is
        // called.
        if (t.getType() != SqlTokenizer.NAME && t.getType() != SqlTokenizer.WORD) {
            throw error("Expected a name but found '" + t.text + "' at position " + t.position + ".");
        }
        return t.text;
    }

    /**
     * A condition; an expression that is not one stands as a condition by itself.
     */
    private BooleanExpression parseBoolean(ConnectionBase query) throws QueryException {
        ExpressionArg condition = parseCondition(query);
        // A bare expression in a condition place, as in WHERE flag, is wrapped as a ProjectionItem
        // so that every caller gets a BooleanExpression.
        return condition instanceof BooleanExpression ? (BooleanExpression) condition : new ProjectionItem(condition);
    }

    private ExpressionArg parseCondition(ConnectionBase query) throws QueryException {
        ExpressionArg left = parseAnd(query);
        // OR binds loosest and folds left: a OR b AND c gives Or(a, And(b, c)).
        while (accept("OR")) {
            left = new LogicalExpression(left, LogicalOperator.Or, parseAnd(query));
        }
        return left;
    }

    private ExpressionArg parseAnd(ConnectionBase query) throws QueryException {
        ExpressionArg left = parseNot(query);
        while (accept("AND")) {
            left = new LogicalExpression(left, LogicalOperator.And, parseNot(query));
        }
        return left;
    }

    private ExpressionArg parseNot(ConnectionBase query) throws QueryException {
        // NOT is applied at parse time through negate instead of always becoming a node; NOT NOT a
        // = 1 flips the operator twice and gives a = 1 again.
        if (accept("NOT")) {
            return negate(parseNot(query));
        }
        return parsePredicate(query);
    }

    /**
     * NOT of a condition: a comparison takes the opposite operator, AND and OR their De Morgan
     * forms; anything else stays under a NOT.
     */
    private static ExpressionArg negate(ExpressionArg condition) {
        if (condition instanceof ComparisonExpression) {
            ComparisonExpression c = (ComparisonExpression) condition;
            // Opposites sit side by side, an even index and the next odd one, so i ^ 1 flips the
            // lowest bit to find the partner: BIGGER at 2 becomes SMALLER_EQUAL at 3, IS_NOT at 11
            // becomes IS at 10. Each of the twelve operators parsePredicate builds appears here.
            ComparisonOperator[] pairs = { ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL, ComparisonOperator.BIGGER,
                    ComparisonOperator.SMALLER_EQUAL, ComparisonOperator.BIGGER_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.IN,
                    ComparisonOperator.NOT_IN, ComparisonOperator.LIKE, ComparisonOperator.NOT_LIKE, ComparisonOperator.IS,
                    ComparisonOperator.IS_NOT };
            int i = java.util.Arrays.asList(pairs).indexOf(c.getOperator());
            return new ComparisonExpression(c.getLeft(), pairs[i ^ 1], c.getRight());
        }
        if (condition instanceof LogicalExpression) {
            LogicalExpression l = (LogicalExpression) condition;
            // A NOT node keeps its operand on the right, so undoing it returns that operand.
            if (l.getOperator() == LogicalOperator.Not) {
                return l.getRight();
            }
            // De Morgan, negating each side recursively: NOT (a = 1 AND b > 2) becomes a <> 1 OR b
            // <= 2.
            return new LogicalExpression(negate(l.getLeft()), l.getOperator() == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And,
                    negate(l.getRight()));
        }
        // Left is null for a NOT node, the form the branch above reads back.
        return new LogicalExpression(null, LogicalOperator.Not, condition);
    }

    private ExpressionArg parsePredicate(ConnectionBase query) throws QueryException {
        if (accept("EXISTS")) {
            expect("(");
            SubqueryExpression subquery = new SubqueryExpression(parseSubquery(query));
            expect(")");
            return new QuantifiedPredicate("EXISTS", subquery);
        }
        ExpressionArg left = parseExpression(query);
        // NOT here may only lead IN, LIKE or BETWEEN; anything else after it is a syntax error
        // below.
        boolean not = accept("NOT");
        if (accept("IN")) {
            expect("(");
            ExpressionArg right;
            // IN takes either a subquery or a list of expressions packed into a ParameterValue.
            if (peek().is("SELECT")) {
                right = new SubqueryExpression(parseSubquery(query));
            } else {
                List<Expression> values = new ArrayList<>();
                do {
                    values.add(parseExpression(query));
                } while (accept(","));
                right = new ParameterValue(values.toArray(new Expression[0]));
            }
            expect(")");
            return new ComparisonExpression(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, right);
        }
        if (accept("LIKE")) {
            return new ComparisonExpression(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, parseExpression(query));
        }
        if (accept("BETWEEN")) {
            ExpressionArg low = parseExpression(query);
            // The low bound is parsed as an expression, which stops before AND, so this AND is
            // BETWEEN's own. x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5 with both sides sharing
            // the left node; NOT BETWEEN negates that into x < 1 OR x > 5.
            expect("AND");
            ExpressionArg range = new LogicalExpression(new ComparisonExpression(left, ComparisonOperator.BIGGER_EQUAL, low),
                    LogicalOperator.And, new ComparisonExpression(left, ComparisonOperator.SMALLER_EQUAL, parseExpression(query)));
            return not ? negate(range) : range;
        }
        if (not) {
            throw unexpected();
        }
        if (accept("IS")) {
            boolean isNot = accept("NOT");
            expect("NULL");
            // IS accepts only NULL, with or without NOT, and compares against the null literal.
            return new ComparisonExpression(left, isNot ? ComparisonOperator.IS_NOT : ComparisonOperator.IS, Literal.nullValue());
        }
        // <> and != both map to NOT_EQUAL.
        String[] symbols = { "=", "<>", "!=", ">", ">=", "<", "<=" };
        ComparisonOperator[] operators = { ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL, ComparisonOperator.NOT_EQUAL,
                ComparisonOperator.BIGGER, ComparisonOperator.BIGGER_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.SMALLER_EQUAL };
        for (int i = 0; i < symbols.length; i++) {
            if (accept(symbols[i])) {
                return new ComparisonExpression(left, operators[i], parseExpression(query));
            }
        }
        // With no comparison operator the expression itself is returned; parseBoolean wraps it
        // where it stands as a condition.
        return left;
    }

    private ExpressionArg parseExpression(ConnectionBase query) throws QueryException {
        ExpressionArg left = parseTerm(query);
        while (peek().is("+") || peek().is("-") || peek().is("||")) {
            // +, - and || share one level and fold left, the operator text becoming the
            // ExpressionColumn's operator: a - b + c gives +(-(a, b), c).
            left = new ExpressionColumn(next().text, left, parseTerm(query));
        }
        return left;
    }

    private ExpressionArg parseTerm(ConnectionBase query) throws QueryException {
        ExpressionArg left = parseUnary(query);
        while (peek().is("*") || peek().is("/") || peek().is("%")) {
            // *, / and % bind tighter than +: 1 + 2 * 3 gives +(1, *(2, 3)).
            left = new ExpressionColumn(next().text, left, parseUnary(query));
        }
        return left;
    }

    private ExpressionArg parseUnary(ConnectionBase query) throws QueryException {
        if (accept("-")) {
            // Before a number the minus folds into the literal text, so -5 is the literal -5;
            // before anything else it multiplies by -1, so -x becomes *(-1, x).
            if (peek().getType() == SqlTokenizer.NUMBER) {
                return new Literal(LiteralType.NUMBER, "-" + next().text);
            }
            return new ExpressionColumn("*", new Literal(LiteralType.NUMBER, "-1"), parseUnary(query));
        }
        // Unary plus is dropped.
        accept("+");
        return parsePrimary(query);
    }

    private ExpressionArg parsePrimary(ConnectionBase query) throws QueryException {
        Token t = next();
        switch (t.getType()) {
        case SqlTokenizer.NUMBER:
            return new Literal(LiteralType.NUMBER, t.text);
        case SqlTokenizer.STRING:
            return new Literal(LiteralType.STRING, t.text);
        case SqlTokenizer.NAME:
            return parseColumn(t.text);
        case SqlTokenizer.WORD:
            break;
        default:
            if (t.is("(")) {
                // Parentheses hold a subquery or a whole condition, so (a OR b) AND c keeps the OR
                // grouped.
                ExpressionArg inner = peek().is("SELECT") ? new SubqueryExpression(parseSubquery(query)) : parseCondition(query);
                expect(")");
                return inner;
            }
            // Stepping back lets unexpected, which looks at peek, report the token just read; the
            // reserved-word check below does the same. Any other token kind, such as a ?
            // parameter, ends here.
            index--;
            throw unexpected();
        }
        if (t.is("NULL")) {
            return Literal.nullValue();
        }
        if (t.is("TRUE") || t.is("FALSE")) {
            // TRUE and FALSE become boolean literals with lower-case text.
            return new Literal(LiteralType.BOOLEAN, t.text.toLowerCase());
        }
        if (t.is("CASE")) {
            return parseCase(query);
        }
        if (RESERVED.contains(t.text.toUpperCase())) {
            index--;
            throw unexpected();
        }
        // A word followed by ( is a function call: its arguments are full conditions, * becomes a
        // column reference named *, a leading DISTINCT sets the call's distinct flag, and () gives
        // an empty argument list.
        if (accept("(")) {
            ExpressionList<Expression> arguments = new ExpressionList<Expression>();
            boolean distinct = false;
            if (!peek().is(")")) {
                distinct = accept("DISTINCT");
                do {
                    arguments.add(accept("*") ? new ColumnReference(null, "*") : parseCondition(query));
                } while (accept(","));
            }
            expect(")");
            FunctionCall call = new FunctionCall(t.text, null, arguments);
            call.setDistinct(distinct);
            return call;
        }
        return parseColumn(t.text);
    }

    private ColumnReference parseColumn(String first) throws QueryException {
        // Qualifies at most once: t.c gives table t and column c, a plain name a column with no
        // table.
        if (!accept(".")) {
            return new ColumnReference(null, first);
        }
        String name = parseName();
        return new ColumnReference(FieldDescriptor.named(first).build(), name);
    }

    private FunctionCall parseCase(ConnectionBase query) throws QueryException {
        ExpressionList<Expression> arguments = new ExpressionList<Expression>();
        // The arguments are [operand or null, when1, then1, when2, then2, ..., else]. A null first
        // entry marks a searched CASE, whose WHEN parts are conditions; otherwise they are values
        // compared with the operand. CASE x WHEN 1 THEN 'a' ELSE 'b' END gives [x, 1, 'a', 'b'].
        arguments.add(peek().is("WHEN") ? null : parseExpression(query));
        boolean searched = arguments.get(0) == null;
        while (accept("WHEN")) {
            arguments.add(searched ? parseBoolean(query) : parseExpression(query));
            expect("THEN");
            arguments.add(parseExpression(query));
        }
        // At least one WHEN is required; with no ELSE the list size is odd, with one it is even.
        if (arguments.size() == 1) {
            throw unexpected();
        }
        if (accept("ELSE")) {
            arguments.add(parseExpression(query));
        }
        expect("END");
        return new FunctionCall("case", null, arguments);
    }

    private WriteStatement parseInsert() throws QueryException {
        // The INSERT or UPSERT keyword is consumed here and picks the statement type.
        StatementType type = next().is("UPSERT") ? StatementType.UPSERT : StatementType.INSERT;
        expect("INTO");
        WriteStatement statement = new WriteStatement(type, null);
        statement.setFrom(parseTableName(false));
        ExpressionList columns = new ExpressionList();
        // Without a column list, columns stay empty and the first VALUES entry fails as one value
        // too many.
        if (accept("(")) {
            do {
                columns.add(new ColumnReference(null, parseName()));
            } while (accept(","));
            expect(")");
        }
        statement.setSelectList(columns);
        // A ( here can only open a parenthesized query, since the column list has already been
        // read; the source query takes no set operation.
        if (peek().is("SELECT") || peek().is("(")) {
            statement.setSourceQuery(parseSubquery(null));
            return statement;
        }
        expect("VALUES");
        expect("(");
        // i counts values read and indexes the column each belongs to; only one row of values is
        // read, so a second row fails at the end-of-statement check in parseStatement.
        int i = 0;
        do {
            // Each value becomes its column's default, a literal as it is and anything else as a
            // string literal of its toString text: for (a, b) VALUES (1, x + 1), a gets the number
            // 1 and b a string.
            ExpressionArg value = parseExpression(null);
            if (i >= columns.size()) {
                throw error("There are more values than columns at position " + position() + ".");
            }
            ((SelectItem) columns.get(i++)).setDefault(value instanceof Literal ? (Literal) value
                    : new Literal(LiteralType.STRING, value.toString()));
        } while (accept(","));
        expect(")");
        // Too few values can only be known after the closing parenthesis.
        if (i < columns.size()) {
            throw error("There are fewer values than columns at position " + position() + ".");
        }
        return statement;
    }

    private WriteStatement parseDelete() throws QueryException {
        next();
        expect("FROM");
        WriteStatement statement = new WriteStatement(StatementType.DELETE, null);
        statement.setFrom(parseTableName(false));
        if (accept("WHERE")) {
            // The WHERE condition gets the statement as its parent.
            statement.setWhere(parseBoolean(statement));
        }
        return statement;
    }

    /**
     * A column as a name, [table].[column] or table.column; null for empty text.
     */
    public static ColumnReference parseColumnReference(SqlTokenizer tokenizer) throws QueryException {
        SqlParser parser = new SqlParser(tokenizer);
        // Text with no tokens gives null instead of an error.
        if (parser.peek().getType() == SqlTokenizer.END) {
            return null;
        }
        // [my table].[id] tokenizes as NAME, ., NAME and gives table my table with column id; a
        // bare word gives a column with no table.
        ColumnReference column = parser.parseColumn(parser.parseName());
        // Anything after the column, such as a third dotted part, is rejected.
        if (parser.peek().getType() != SqlTokenizer.END) {
            throw parser.unexpected();
        }
        return column;
    }
}

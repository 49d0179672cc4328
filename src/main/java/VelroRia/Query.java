package VelroRia;

/**
 * A statement and its SQL text, with the views of it that the commands read.
 */
public class Query {

    private final QueryObject statement;
    private final String text;

    public Query(QueryObject statement) {
        this(statement, statement.toSql());
    }

    private Query(QueryObject statement, String text) {
        this.statement = statement;
        this.text = text;
    }

    /**
     * Parses one SQL statement. A SAQL statement (name = load ...) is kept as its text alone, to
     * be sent as written.
     */
    public static Query parse(String sql) throws QueryException {
        // The pattern ignores case and lets the dot match line breaks, so LOAD in any case and a
        // statement spanning lines both match. Such text is never parsed and keeps a null
        // statement.
        if (sql.matches("(?is)\\s*\\w+\\s*=\\s*load\\b.*")) {
            return new Query(null, sql);
        }
        try {
            return new Query(new SqlParser(sql).parseStatement(), sql);
        } catch (Exception e) {
            // Every parse failure, not only a QueryException, comes out through ErrorFactory.wrap.
            throw ErrorFactory.wrap(e);
        }
    }

    public String getText() {
        return text;
    }

    public QueryObject getStatement() {
        return statement;
    }

    /**
     * Whether the statement is SAQL, sent as written.
     */
    public boolean isDirect() {
        return statement == null;
    }

    public Connection3 getExpressionStatement() {
        return statement instanceof Connection3 ? (Connection3) statement : null;
    }

    /**
     * The statement when it is a SELECT, an INSERT, an UPSERT or a DELETE, else null.
     */
    public ConnectionBase getQueryObject() {
        return statement instanceof ConnectionBase ? (ConnectionBase) statement : null;
    }

    /**
     * The query when the statement is one, else null.
     */
    public QuerySpecification getSelect() {
        // A write statement that is also a QuerySpecification is not handed out as a query.
        return statement instanceof QuerySpecification && !(statement instanceof WriteStatement)
                ? (QuerySpecification) statement : null;
    }

    public WriteStatement getSpec() {
        return statement instanceof WriteStatement ? (WriteStatement) statement : null;
    }

    public WriteStatement getQueryInfo() {
        return getSpec();
    }

    /**
     * The statement's select list, as the table sources read it.
     */
    @SuppressWarnings("unchecked")
    public ExpressionList<CallableExpression> getSelectList() {
        // The cast is unchecked: the element type of the list is not verified here.
        return statement == null ? null : (ExpressionList) statement.getSelectList();
    }

    public FieldDescriptor getTable() {
        return statement == null ? null : statement.getFrom();
    }

    public StatementType getStatementType() {
        // SAQL text, having no statement, counts as a SELECT.
        if (statement == null) {
            return StatementType.SELECT;
        }
        if (statement instanceof WriteStatement) {
            return ((WriteStatement) statement).getType();
        }
        if (statement instanceof CreateUserStatement) {
            return StatementType.CREATE_USER;
        }
        // Any other statement kind falls back to SELECT as well.
        return statement instanceof TransactionStatement ? StatementType.TRANSACTION : StatementType.SELECT;
    }
}

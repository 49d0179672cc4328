package VelroRia;

/**
 * Runs statements on a connection.
 */
public class QueryRunner {

    private Connection2 connection;
    private String sql;

    /**
     * Takes the statement to run on the connection; the kind is that of a query.
     */
    public QueryRunner prepare(Connection2 connection, int kind, String sql) {
        this.connection = connection;
        this.sql = sql;
        return this;
    }

    /**
     * Runs the statement with each ? bound, in order, to a parameter's value as a text literal.
     */
    public ResultSetHandle execute(ParameterList parameters) throws ConnectorException {
        StringBuilder bound = new StringBuilder(sql);
        // Token positions refer to the original text, so shift adds up how much earlier
        // replacements lengthened it. A literal of 4 characters in place of one ? moves later
        // positions by 3.
        int shift = 0;
        int index = 0;
        for (Token token : new SqlTokenizer(sql).getTokens()) {
            if (token.getType() == SqlTokenizer.PARAMETER) {
                // Parameters are used in order, one per ?.
                String value = parameters.get(index++).getValue();
                String literal = (value == null ? Literal.nullValue() : new Literal(LiteralType.STRING, value)).asText();
                // Replaces exactly one character, the ? itself.
                bound.replace(token.position + shift, token.position + shift + 1, literal);
                shift += literal.length() - 1;
            }
        }
        return connection.getSession().executeQuery(bound.toString());
    }
}

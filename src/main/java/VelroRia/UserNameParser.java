package VelroRia;

/**
 * Reads a user name as CREATE USER gives it: name or 'name', then @host or @'host' if any, then
 * WITH plugin if any. It starts at the name, or before it when the parser stands on USER.
 */
class UserNameParser {

    private final SqlParser parser;
    private String userName;
    private String authPlugin;

    public UserNameParser(SqlParser parser) {
        this.parser = parser;
    }

    public void parse() throws QueryException {
        // When the parser stands on USER, next() moves past it to the name.
        Token name = parser.current().is("USER") ? parser.next() : parser.current();
        if (name.isInvalid() || name.getType() == SqlTokenizer.SYMBOL) {
            throw parser.error("Expected a user name at position " + name.position + ".");
        }
        userName = name.text;
        // peek does not consume, so a name without @ or WITH leaves the parser on the name.
        if (parser.peek().is("@")) {
            parser.next();
            // The host token is taken without a type check; its text is already unquoted, so
            // 'host' gives host.
            userName += "@" + parser.next().text;
        }
        if (parser.peek().is("WITH")) {
            parser.next();
            // The plugin token is taken as is, with no check that it is a name.
            authPlugin = parser.next().text;
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthPlugin() {
        return authPlugin;
    }
}

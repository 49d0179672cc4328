package VelroRia;

/**
 * Where a table source's rows come from: the statement text that reads them.
 */
public class SourceReference {

    private final String statement;

    /**
     * Keeps the statement text as given, without parsing it.
     */
    public SourceReference(String statement) {
        this.statement = statement;
    }

    public String getStatement() {
        return statement;
    }
}

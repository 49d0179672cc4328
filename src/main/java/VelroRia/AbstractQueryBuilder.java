package VelroRia;

/**
 * An {@link AbstractInsertCommand} that writes rows it is given as well as the statement's own.
 */
public class AbstractQueryBuilder extends AbstractInsertCommand {

    /**
     * Appends the header and the row of the statement's VALUES.
     */
    protected void appendCurrentRow(StringBuilder csvData, boolean checkForUniqueId) throws ConnectorException {
        appendRow(csvData, checkForUniqueId);
    }

    /**
     * Writes the values it is given instead of the statement's own VALUES.
     */
    protected void appendRow(StringBuilder csvData, Response values, boolean checkForUniqueId) throws ConnectorException {
        appendValues(csvData, values, checkForUniqueId);
    }
}

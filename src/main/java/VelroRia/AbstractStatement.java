/*
 * Keeps one StatementProperties object for the statement's life; the no-argument constructor makes
 * a fresh one.
 */
package VelroRia;

/**
 * A statement of the driver, with its properties.
 */
public abstract class AbstractStatement {

    protected final StatementProperties properties;

    protected AbstractStatement() {
        this(new StatementProperties());
    }

    protected AbstractStatement(StatementProperties properties) {
        this.properties = properties;
    }

    public StatementProperties getProperties() {
        return properties;
    }
}

package VelroRia;

/**
 * Adapts a command's results to its caller.
 */
public abstract class DataAdapter {

    /**
     * The command is fixed at construction; each adapter serves exactly one command.
     */
    protected final StatementCommand command;

    protected DataAdapter(StatementCommand command) {
        this.command = command;
    }

    public StatementCommand getCommand() {
        return command;
    }
}

package VelroRia;

/**
 * A command of a statement: its SQL text.
 */
public class StatementCommand {

    private final String text;

    /**
     * The text is kept as given, neither trimmed nor checked.
     */
    public StatementCommand(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

package VelroRia;

/**
 * A command for an engine: a line of text, or a code with up to three parts (empty parts left out).
 */
public class Command {

    private final int code;
    private final String text;

    public Command(String text) {
        // -1 marks a plain line.
        this.code = -1;
        this.text = text;
    }

    public Command(int code, String first, String second, String third) {
        this.code = code;
        StringBuilder joined = new StringBuilder();
        for (String part : new String[] { first, second, third }) {
            if (part != null && !part.isEmpty()) {
                // Non-empty parts are joined by one space, e.g. (5, "a", "", "b") gives "a b".
                joined.append(joined.length() > 0 ? " " : "").append(part);
            }
        }
        this.text = joined.toString();
    }

    /**
     * The command's code, or -1 for a plain line.
     */
    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}

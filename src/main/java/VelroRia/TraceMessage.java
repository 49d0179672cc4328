package VelroRia;

/**
 * A traced event's text, impact, whether it is timed and whether explain mode hides it.
 */
public class TraceMessage {

    private final String text;
    private final LogLevel level;
    private final boolean timed;
    private final boolean hiddenInExplain;

    /**
     * Instances are immutable; a message cannot change after it is made.
     */
    public TraceMessage(String text, LogLevel level, boolean timed, boolean hiddenInExplain) {
        this.text = text;
        this.level = level;
        this.timed = timed;
        this.hiddenInExplain = hiddenInExplain;
    }

    public String getText() {
        return text;
    }

    public LogLevel getLevel() {
        return level;
    }

    public boolean isTimed() {
        return timed;
    }

    public boolean isHiddenInExplain() {
        return hiddenInExplain;
    }
}

package VelroRia;

/**
 * The impact of a traced event.
 */
public enum LogLevel {
    /**
     * The constants are declared in rising order, so their ordinals and compareTo rank impact;
     * reordering them changes that.
     */
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH
}

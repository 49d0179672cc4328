package VelroRia;

/**
 * The kinds of item a trace writes.
 */
public enum ItemKind {
    /**
     * The declaration order fixes each constant's ordinal and its compareTo order.
     */
    INFO,
    ACTION,
    WARNING,
    SLICE,
    COMMENTS
}

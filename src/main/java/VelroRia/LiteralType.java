package VelroRia;

/**
 * The kinds of literal a query holds.
 */
public enum LiteralType {
    STRING,
    NUMBER,
    BOOLEAN,
    DATETIME,
    /**
     * A NULL literal has no text, and its raw value is null.
     */
    NULL
}

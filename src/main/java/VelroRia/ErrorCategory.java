package VelroRia;

/**
 * What an error is about.
 */
public enum ErrorCategory {
    /**
     * SQL is the category ErrorDetails starts with.
     */
    SQL,
    METADATA,
    OAUTH,
    DATA_SOURCE
}

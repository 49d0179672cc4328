package VelroRia;

/**
 * The kinds of statement.
 */
public enum StatementType {
    SELECT,
    INSERT,
    UPSERT,
    DELETE,
    CREATE_USER,
    TRANSACTION
}

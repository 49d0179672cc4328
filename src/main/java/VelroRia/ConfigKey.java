package VelroRia;

/**
 * The connection settings that the query code reads by key.
 */
public enum ConfigKey {
    PseudoColumns,
    PseudoFunctions
}

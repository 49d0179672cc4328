package VelroRia;

/**
 * The keys of the driver's resource strings.
 */
public enum ResourceId {
    /**
     * The key under which the JDBC URL pattern is kept in ResourceStrings.
     */
    JdbcDbUrlPattern
}

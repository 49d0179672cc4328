package VelroRia;

/**
 * The properties of a connection, by name in any case.
 */
public interface ConnectionProperties {

    /**
     * Answers the value of the named property.
     */
    String get(String name);

    /**
     * Sets the named property; getNames then lists it.
     */
    void set(String name, String value);

    String[] getNames();
}

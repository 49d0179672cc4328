package VelroRia;

/**
 * Configuration settings by name.
 */
public class ConfigSet extends java.util.TreeMap<String, String> {
}

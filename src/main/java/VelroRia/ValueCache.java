package VelroRia;

/**
 * Values kept for reuse, by key.
 */
public class ValueCache extends java.util.HashMap<String, Object> {
}

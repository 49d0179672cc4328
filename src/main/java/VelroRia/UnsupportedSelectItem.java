package VelroRia;

/**
 * Marks a select item as a unsupported select item, which the pushdown deciders keep on the client.
 */
public interface UnsupportedSelectItem {
}

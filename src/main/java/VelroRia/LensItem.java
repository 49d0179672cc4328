package VelroRia;

/**
 * Marks a select item as a lens item, which the pushdown deciders keep on the client.
 */
public interface LensItem {
}

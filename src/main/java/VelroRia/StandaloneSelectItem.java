package VelroRia;

/**
 * Marks a select item as a standalone select item, which the pushdown deciders keep on the client.
 */
public interface StandaloneSelectItem {
}

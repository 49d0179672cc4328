package VelroRia;

/**
 * Marks a select item as a lens source, which the pushdown deciders keep on the client.
 */
public interface LensSource {
}

package VelroRia;

/**
 * Listens to the events a {@link ConfigurableForwarder} forwards.
 */
public interface TransferListener extends TransferEvents {
}

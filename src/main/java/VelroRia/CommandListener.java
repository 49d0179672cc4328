package VelroRia;

/**
 * Listens to the events a {@link ListenerForwarder} forwards.
 */
public interface CommandListener extends CommandEvents {
}

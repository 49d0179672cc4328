package VelroRia;

/**
 * Listens to the events a {@link SocketClient} forwards.
 */
public interface SocketEventListener extends SocketCallback {
}

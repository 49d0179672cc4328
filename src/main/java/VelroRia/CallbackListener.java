package VelroRia;

/**
 * Listens to the events a {@link CallbackForwarder} forwards.
 */
public interface CallbackListener extends EngineCallbacks {
}

package VelroRia;

/**
 * An error of an engine: a cipher, codec or protocol engine.
 */
public class EngineException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods with no throws clause.
     */
    public EngineException(String message) {
        super(message);
    }
}

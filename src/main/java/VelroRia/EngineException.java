package VelroRia;

/**
 * An error of an engine: a cipher, codec or protocol engine.
 */
public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }
}

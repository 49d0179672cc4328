package VelroRia;

/**
 * Handles the tokens of one type.
 */
public interface Handler {

    /**
     * Called for each token of the handler's type; it may throw any exception.
     */
    Result handle(Token token) throws Exception;
}

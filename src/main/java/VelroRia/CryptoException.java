package VelroRia;

/**
 * A key, IV or tag that a cipher can't take.
 */
public class CryptoException extends Exception {

    /**
     * This exception is checked, unlike ConnectorException, so callers must catch or declare it.
     */
    public CryptoException(String message) {
        super(message);
    }
}

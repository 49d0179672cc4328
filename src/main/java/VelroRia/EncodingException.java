package VelroRia;

/**
 * A value that can't be written in DER.
 */
public class EncodingException extends Exception {

    public EncodingException(String message) {
        // Checked, so callers of writeOid must handle it.
        super(message);
    }
}

package VelroRia;

/**
 * An {@link EncodingException} under the name the element encoders use.
 */
public class EncodeException extends EncodingException {

    public EncodeException(String message) {
        // Keeps the message only, no cause.
        super(message);
    }
}

package VelroRia;

/**
 * Receives what a {@link CodecStream} encodes and decodes, and its errors.
 */
public interface DataListener {

    void onEncoded(byte[] data);

    void onDecoded(byte[] data);

    /**
     * Called with an error code and the text describing it.
     */
    void onError(int error, String text);
}

package VelroRia;

/**
 * Receives bytes as they are produced.
 */
public interface OutputCallback {

    /**
     * Only bytes[offset, offset+length) is new output. The rest of the array is not part of it.
     */
    void write(byte[] bytes, int offset, int length);
}

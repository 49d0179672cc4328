package VelroRia;

/**
 * An authenticated encryptor or decryptor: the data it processes and the tag that authenticates it.
 */
public interface AeadCipher {

    /**
     * Answers the processed bytes of data from offset for length bytes.
     */
    byte[] process(byte[] data, int offset, int length) throws Exception;

    byte[] getTag();

    void setTag(byte[] tag);
}

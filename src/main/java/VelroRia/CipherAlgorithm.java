/*
 * Base for ciphers. Subclasses fill the size ranges and supply key and IV generation and AEAD
 * encryptors or decryptors. setKey and setTagLength check sizes against those ranges before
 * storing.
 */
package VelroRia;

/**
 * A cipher: the block, key and tag sizes it takes, its key and IV, and the encryptors and
 * decryptors it creates.
 */
public abstract class CipherAlgorithm {

    protected KeySizeRange[] blockSizes;
    protected KeySizeRange[] keySizes;
    protected KeySizeRange[] tagSizes;
    protected int keyBits;
    protected int blockBits;
    protected int tagBits;
    protected byte[] key;
    protected byte[] iv;

    public abstract void initKey() throws CryptoException;

    public abstract void initIv() throws CryptoException;

    public abstract AeadCipher createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CryptoException;

    public abstract AeadCipher createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException;

    public void setKey(byte[] key) throws CryptoException {
        // Lengths are checked in bits, so a 16-byte key is checked as 128.
        check(keySizes, key.length * 8, "key");
        this.key = key.clone();
    }

    public void setIv(byte[] iv) {
        // The IV is copied without any length check.
        this.iv = iv.clone();
    }

    public void setTagLength(int bits) throws CryptoException {
        check(tagSizes, bits, "tag");
        this.tagBits = bits;
    }

    public int getTagLength() {
        return tagBits;
    }

    /**
     * Passes if any range contains the bits. An empty or unfilled array rejects every size, or
     * throws if null.
     */
    private static void check(KeySizeRange[] ranges, int bits, String what) throws CryptoException {
        for (KeySizeRange range : ranges) {
            if (range.contains(bits)) {
                return;
            }
        }
        throw new CryptoException("The cipher does not take a " + bits + "-bit " + what + ".");
    }
}

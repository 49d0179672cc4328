package VelroRia;

/**
 * The decrypting side of a cipher mode: each block goes through finishBlock, the cipher's
 * decryption, where the encrypting side calls encryptBlock.
 */
abstract class DecryptingCipherMode extends FeedbackCipherMode {

    protected DecryptingCipherMode(byte[] iv, int blockSize, int ivLength, int alg, int mode, int padding) {
        super(iv, blockSize, ivLength, alg, mode, padding);
    }

    protected abstract void finishBlock() throws Exception;

    @Override
    protected void encryptBlock() throws Exception {
        // The shared feedback code calls encryptBlock, so sending it to finishBlock makes that
        // code decrypt.
        finishBlock();
    }

    /**
     * Starts the mode over with a new IV.
     */
    public void initCipher(byte[] key, byte[] iv, byte[] aad, int tagLength) throws CryptoException {
        // A copy, so later writes to the caller's array leave the IV as it is.
        this.iv = iv.clone();
        // The new IV starts from its first block.
        this.counterPosition = 0;
    }
}

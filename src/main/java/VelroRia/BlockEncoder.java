package VelroRia;

import javax.crypto.Cipher;

/**
 * Groups the bytes put into it in blocks, runs each block through its cipher (none leaves the
 * block as it is) and writes it to its output. The last block is padded as PKCS #7 says: n bytes
 * of value n, a whole block of them when the data fills its last block.
 */
public class BlockEncoder {

    private final Cipher cipher;
    private final OutputCallback output;
    private final byte[] block;
    private int filled;

    /**
     * @param bufferSize How much data is expected; the encoder holds only one block.
     */
    public BlockEncoder(Cipher cipher, int blockSize, OutputCallback output, int bufferSize) {
        this.cipher = cipher;
        this.output = output;
        this.block = new byte[blockSize];
    }

    public void put(int value) throws Exception {
        // Only the low byte of value is kept.
        block[filled++] = (byte) value;
        if (filled == block.length) {
            // Without a cipher the block is cloned, because the array is reused for the next
            // block.
            byte[] encoded = cipher == null ? block.clone() : cipher.update(block);
            output.write(encoded, 0, encoded.length);
            filled = 0;
        }
    }

    public void finish() throws Exception {
        // E.g. with 16-byte blocks, 3 bytes filled get 13 bytes of 13, and 0 filled get 16 bytes
        // of 16. The padding goes through put, so the last block is encrypted and written like the
        // others.
        int pad = block.length - filled;
        for (int i = 0; i < pad; i++) {
            put(pad);
        }
    }
}

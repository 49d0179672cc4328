package VelroRia;

/**
 * A block cipher in one of its modes. Modes: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 OFB8, 7 CFB8,
 * 8 CTR. Paddings: 1 none, 2 PKCS #7, 3 zeros, 4 ANSI X9.23, 5 ISO 10126. Each mode moves the
 * data through currentBlock, which the cipher transforms in place; the IV carries the chaining
 * value from one call to the next.
 */
abstract class BlockCipherBase {

    protected byte[] iv;
    protected int blockSize;
    protected int ivLength;
    protected int alg;
    protected int mode;
    protected int padding;
    protected byte[] currentBlock;
    protected byte[] block;
    protected boolean singleBlock;
    protected boolean keyRequired;
    protected boolean ivRequired;
    protected boolean aeadMode;
    protected int counterPosition;
    protected int ctsLength;
    protected byte[] ctsBuffer;

    protected BlockCipherBase(byte[] iv, int blockSize, int ivLength, int alg, int mode, int padding) {
        // Without an IV, chaining starts from a zero block of the block size. The given IV is
        // copied, so the caller's array is never changed.
        this.iv = iv == null ? new byte[blockSize] : iv.clone();
        this.blockSize = blockSize;
        this.ivLength = ivLength;
        this.alg = alg;
        this.mode = mode;
        this.padding = padding;
        this.currentBlock = new byte[blockSize];
        // Two blocks: room for the last full block and the possibly partial block that CTS keeps
        // back.
        this.ctsBuffer = new byte[2 * blockSize];
    }

    public abstract byte[] process(byte[] data, int offset, int length) throws Exception;

    protected abstract void encryptEcb(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptCbc(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptOfb(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptOfb8(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptCfb(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptCfb8(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptCtr(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract void encryptFinalBlock(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception;

    protected abstract byte[] encryptCts(byte[] in, int inOffset, int length) throws Exception;

    /**
     * Runs the data through the mode.
     */
    protected void transform(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception {
        // CTS (5) has its own encryptCts and throws here like an unknown mode.
        switch (mode) {
        case 1:
            encryptCbc(in, inOffset, length, out, outOffset);
            break;
        case 2:
            encryptEcb(in, inOffset, length, out, outOffset);
            break;
        case 3:
            encryptOfb(in, inOffset, length, out, outOffset);
            break;
        case 4:
            encryptCfb(in, inOffset, length, out, outOffset);
            break;
        case 6:
            encryptOfb8(in, inOffset, length, out, outOffset);
            break;
        case 7:
            encryptCfb8(in, inOffset, length, out, outOffset);
            break;
        case 8:
            encryptCtr(in, inOffset, length, out, outOffset);
            break;
        default:
            throw new CryptoException("Cipher mode " + mode + " is not supported.");
        }
    }

    /**
     * CBC-encrypts all but the last two blocks (the last one may be partial) into out, keeps
     * those in ctsBuffer with their length in ctsLength, and answers the length encrypted.
     */
    protected int encryptCtsBody(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws Exception {
        // The last block counts as whole when the length divides evenly. E.g. with 16-byte blocks
        // and 40 bytes, last is 8, ctsLength 24 and body 16. With 32 bytes the body is 0. With 16
        // bytes or fewer, everything is kept back.
        int last = length % blockSize == 0 ? blockSize : length % blockSize;
        ctsLength = length > blockSize ? blockSize + last : length;
        int body = length - ctsLength;
        if (body > 0) {
            encryptCbc(in, inOffset, body, out, outOffset);
        }
        System.arraycopy(in, inOffset + body, ctsBuffer, 0, ctsLength);
        return body;
    }

    /**
     * Adds one to the counter block, read as a big-endian number.
     */
    protected void incrementCounter(byte[] counter) {
        // A byte that wraps to zero carries into the byte before it. All 0xFF bytes wrap to all
        // zeros.
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) {
        }
    }
}

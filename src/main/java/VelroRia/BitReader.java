package VelroRia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream bit by bit, most significant bit first, in blocks of a fixed number of bytes.
 */
public class BitReader {

    private final InputStream in;
    private final int blockBits;
    private long position;
    private int current;
    private int bitsLeft;

    public BitReader(InputStream in, int blockSize) {
        this.in = in;
        this.blockBits = blockSize * 8;
    }

    /**
     * Whether the bits read so far end a block.
     */
    public boolean atBlockEnd() {
        // position counts bits, so nothing has ended at the start. E.g. with 4-byte blocks, a
        // block ends after 32, 64, ... bits.
        return position > 0 && position % blockBits == 0;
    }

    /**
     * The next count bits (at most 32) as a number, or -1 at the end of the stream.
     */
    public int readBits(int count) throws IOException {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (bitsLeft == 0) {
                current = in.read();
                if (current < 0) {
                    // Bits already gathered in this call are lost, so a short read also answers
                    // -1.
                    return -1;
                }
                bitsLeft = 8;
            }
            // Bits are taken from the high end of the byte down. E.g. 0xA0 gives 1, 0, 1, 0, 0, 0,
            // 0, 0. A count above 32 shifts the first bits out.
            value = value << 1 | (current >> --bitsLeft) & 1;
            position++;
        }
        return value;
    }
}

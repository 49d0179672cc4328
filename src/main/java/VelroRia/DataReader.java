package VelroRia;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Reads tagged values from bytes. Each value is a type byte and its data: 1 an int (4 bytes,
 * big-endian), 6 a string and 7 a byte array (a 4-byte length, then UTF-8 text or the bytes),
 * 12 a struct (a 4-byte length, then its values). A block is a run of bytes of a known size;
 * leaving a block or struct moves past whatever of it was not read.
 */
class DataReader {

    public static final int INT = 1;
    public static final int STRING = 6;
    public static final int BYTES = 7;
    public static final int STRUCT = 12;

    private final byte[] data;
    protected int position;
    /**
     * A stack of the end positions of open blocks; the innermost one limits every read.
     */
    private final Deque<Integer> limits = new ArrayDeque<>();

    public DataReader(byte[] data) {
        this.data = data;
    }

    public void enterBlock(int size) {
        need(size);
        // need checks that the block fits inside the enclosing limit, so a nested block never
        // reaches past an outer one.
        limits.push(position + size);
    }

    public void exitBlock() {
        // The reader jumps to the block's end whether it was read whole or not. Leaving with no
        // block open throws NoSuchElementException.
        position = limits.pop();
    }

    public void enterStruct() {
        expect(STRUCT);
        // The length counts the struct's contents only, after its type byte and the length itself.
        enterBlock(readRawInt());
    }

    public void exitStruct() {
        exitBlock();
    }

    /**
     * The type of the next value, or -1 at the end of the block.
     */
    public int peekType() {
        return position < limit() ? data[position] : -1;
    }

    public int readInt() {
        expect(INT);
        return readRawInt();
    }

    public String readString() {
        expect(STRING);
        return new String(readRaw(readRawInt()), StandardCharsets.UTF_8);
    }

    public byte[] readByteArray() {
        expect(BYTES);
        return readRaw(readRawInt());
    }

    /**
     * The next count bytes as they stand, untagged.
     */
    public byte[] readRaw(int count) {
        need(count);
        position += count;
        // The bytes are copied, so changing the result never touches the data.
        return Arrays.copyOfRange(data, position - count, position);
    }

    private int readRawInt() {
        byte[] bytes = readRaw(4);
        // The value is big-endian, so bytes 00 00 01 02 give 258. Lengths of 0x80000000 and above
        // come out negative, and need refuses them.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }

    private void expect(int type) {
        if (peekType() != type) {
            throw new IllegalStateException("Expected a value of type " + type + " at " + position + ", found " + peekType() + ".");
        }
        // The type byte is consumed only after it matches.
        position++;
    }

    private void need(int count) {
        // A negative count, as from a corrupt length, is refused too.
        if (count < 0 || position + count > limit()) {
            throw new IllegalStateException("The data ends before " + count + " more bytes at " + position + ".");
        }
    }

    private int limit() {
        return limits.isEmpty() ? data.length : limits.peek();
    }
}

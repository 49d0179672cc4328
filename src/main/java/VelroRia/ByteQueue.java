package VelroRia;

/**
 * Bytes waiting to be taken, first in first out.
 */
public class ByteQueue {

    private final ByteArrayBuilder bytes = new ByteArrayBuilder();
    private int head;

    public void add(byte[] data, int offset, int length) {
        bytes.append(data, offset, offset + length);
    }

    /**
     * The next byte (0-255), or -1 when none waits.
     */
    public int next() {
        // Once every byte is taken, the buffer is emptied and the head reset, so taken bytes are
        // not kept.
        if (head == bytes.length()) {
            bytes.clear();
            head = 0;
            return -1;
        }
        // Masked so a byte reads 0-255 and never collides with -1.
        return bytes.byteAt(head++) & 0xFF;
    }

    public boolean isEmpty() {
        return head == bytes.length();
    }

    public void clear() {
        bytes.clear();
        head = 0;
    }
}

package VelroRia;

import java.io.InputStream;

/**
 * An input stream over bytes that arrive in pieces; reading past them gives end of input for now.
 */
public class BufferedInput extends InputStream {

    private final ByteArrayBuilder bytes = new ByteArrayBuilder();
    private int position;

    public void append(byte[] data) {
        bytes.append(data);
    }

    public void appendRange(byte[] data, int start, int end) {
        bytes.append(data, start, end);
    }

    /**
     * Drops the bytes already read.
     */
    public void compact() {
        // Keeps only the unread bytes, moved to the front, so position starts again at 0.
        bytes.set(bytes.range(position, bytes.length()));
        position = 0;
    }

    @Override
    public int read() {
        // & 0xFF gives 0 to 255, so a byte of 0xFF is not mistaken for end of input.
        return position < bytes.length() ? bytes.byteAt(position++) & 0xFF : -1;
    }

    @Override
    public int read(byte[] data, int offset, int count) {
        int n = Math.min(count, available());
        if (n <= 0) {
            // A request for zero bytes answers 0. With nothing buffered it answers -1, though more
            // bytes may be appended later.
            return count == 0 ? 0 : -1;
        }
        System.arraycopy(bytes.range(position, position + n), 0, data, offset, n);
        position += n;
        return n;
    }

    @Override
    public int available() {
        return bytes.length() - position;
    }
}

/*
 * Bytes go into an array that starts at 64 and grows by copying. length marks how many are valid,
 * so clear and truncate only move that mark and old bytes stay until overwritten. Reads copy out,
 * except getBuffer.
 */
package VelroRia;

import java.util.Arrays;

/**
 * A growable byte array.
 */
public class ByteArrayBuilder {

    private byte[] buffer = new byte[64];
    private int length;

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    /**
     * Appends bytes[start] up to, not including, bytes[end].
     */
    public void append(byte[] bytes, int start, int end) {
        int count = end - start;
        if (length + count > buffer.length) {
            // Grows to double or to exactly what is needed, whichever is larger. For example, 64
            // bytes holding 60, plus 100 more, becomes 160.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
        }
        System.arraycopy(bytes, start, buffer, length, count);
        length += count;
    }

    public void append(byte value) {
        append(new byte[] { value });
    }

    public void set(byte[] bytes) {
        set(bytes, 0, bytes.length);
    }

    public void set(byte[] bytes, int offset, int count) {
        // Resetting length first makes set overwrite from the start and reuse the existing array.
        length = 0;
        append(bytes, offset, offset + count);
    }

    public byte[] range(int start, int end) {
        // Bounds are those of the backing array, not of length.
        return Arrays.copyOfRange(buffer, start, end);
    }

    public byte[] prefix(int count) {
        return range(0, count);
    }

    public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        return Arrays.equals(a, aOffset, aOffset + count, b, bOffset, bOffset + count);
    }

    public byte[] toByteArray() {
        return prefix(length);
    }

    /**
     * The backing array itself, which may hold more bytes than the length.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public void clear() {
        length = 0;
    }

    public int length() {
        return length;
    }

    public byte byteAt(int index) {
        return buffer[index];
    }

    public void truncate(int count) {
        // Never lengthens: truncate(100) on 40 bytes leaves 40.
        length = Math.min(length, count);
    }
}

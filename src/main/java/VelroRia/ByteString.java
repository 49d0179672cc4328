/*
 * Holds a byte array that callers can't change, since the constructor and getBytes each work on a
 * copy.
 */
package VelroRia;

/**
 * A fixed string of bytes.
 */
public class ByteString {

    private final byte[] bytes;

    public ByteString(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public int getLength() {
        return bytes.length;
    }
}

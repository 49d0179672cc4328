package VelroRia;

/**
 * A {@link ByteAccumulator} that collects the bytes of a part up to its capacity.
 */
public class ByteArrayBuffer extends ByteAccumulator {

    /**
     * The buffer grows as bytes come; the caller keeps it under the capacity.
     */
    public ByteArrayBuffer(int capacity) {
    }

    /**
     * The count of bytes collected, not the capacity.
     */
    public int size() {
        return length();
    }
}

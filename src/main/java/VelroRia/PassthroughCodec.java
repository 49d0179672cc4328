package VelroRia;

/**
 * Takes the header off a compressed stream before its data is decoded, also when the header
 * arrives in pieces. Raw deflate data has no header.
 */
public class PassthroughCodec {

    protected final ByteArrayBuilder header = new ByteArrayBuilder();

    public boolean isReady() {
        int length = headerLength();
        // -1 never counts as ready. A length of 0 is ready at once.
        return length >= 0 && header.length() >= length;
    }

    /**
     * Takes header bytes from data[offset..offset+length) and answers how many it took.
     */
    public int consumeHeader(byte[] data, int offset, int length) {
        int i = offset;
        // Stops as soon as the header is complete, leaving the rest of the chunk as data. Call
        // again with the next piece while isReady() is false.
        while (!isReady() && i < offset + length) {
            header.append(data[i++]);
        }
        return i - offset;
    }

    /**
     * The header's length as far as the bytes so far tell, or -1 while they can't tell.
     */
    protected int headerLength() {
        // 0 means no header, so consumeHeader takes nothing, as for raw deflate.
        return 0;
    }
}

package VelroRia;

import java.util.Arrays;

/**
 * A DER element: its tag and contents, whether it is present (optional elements may not be)
 * and whether it was decoded. Elements with a structured value encode and decode their contents
 * themselves.
 */
class Statement {

    protected int tag;
    protected byte[] contents = new byte[0];
    protected boolean present = true;
    protected boolean decoded;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isPresent() {
        return present;
    }

    protected byte[] getContents() throws EncodeException {
        return contents;
    }

    public void encode(ByteOutput buf) throws EncodeException {
        buf.writeElement(tag, getContents());
    }

    public void writeTo(DerWriter stream) throws EncodingException {
        encode(stream);
    }

    /**
     * Decodes the element at i when it has this element's tag and is whole; answers the position
     * after it, or i when it is not there.
     */
    public int decode(byte[] buf, int i) {
        // Answers i unchanged when the tag differs or when no length byte follows the tag.
        if (peekTag(buf, i) != tag || i + 1 >= buf.length) {
            return i;
        }
        int start = i + 2;
        // Below 0x80 this byte is the length itself. Otherwise its low 7 bits count the big-endian
        // length bytes that follow, so 82 01 00 gives 256.
        int length = buf[i + 1] & 0xFF;
        if (length >= 0x80) {
            int count = length & 0x7f;
            length = 0;
            // Length bytes cut off by the end of buf give a shorter length. The check below then
            // decides whether the element fits.
            for (int k = 0; k < count && start < buf.length; k++) {
                length = length << 8 | buf[start++] & 0xFF;
            }
        }
        // Four or more length bytes can overflow int to a negative length, which is refused here.
        if (length < 0 || start + length > buf.length) {
            return i;
        }
        // buf is cut at the element's end, so decodeContents reads to buf.length. Because the
        // prefix is kept, the returned position also holds in the full buffer.
        return decodeContents(Arrays.copyOf(buf, start + length), start);
    }

    /**
     * Decodes the contents, from i to the end of buf.
     */
    protected int decodeContents(byte[] buf, int i) {
        contents = Arrays.copyOfRange(buf, i, buf.length);
        return finishDecode(buf, buf.length);
    }

    protected int finishDecode(byte[] buf, int i) {
        decoded = true;
        return i;
    }

    protected int peekTag(byte[] buf, int i) {
        return i < buf.length ? buf[i] & 0xFF : -1;
    }
}

package VelroRia;

/**
 * Bytes written out in order, with DER elements (tag, length, contents).
 */
class ByteOutput extends ByteArrayBuilder {

    public void writeByte(int value) {
        append((byte) value);
    }

    public void write(byte[] bytes) {
        append(bytes);
    }

    /**
     * Writes an element: its one-byte tag, its length in DER's definite form, and its contents.
     */
    public void writeElement(int tag, byte[] contents) {
        writeByte(tag);
        int length = contents.length;
        if (length < 128) {
            writeByte(length);
        } else {
            // Long form: the count of length bytes after 0x80. E.g. 300 has 9 significant bits, so
            // (9 + 7) / 8 = 2, and it is written 0x82 0x01 0x2C.
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            writeByte(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                writeByte(length >>> (8 * i));
            }
        }
        write(contents);
    }
}

package VelroRia;

/**
 * DER data and the position reached in it.
 */
class DerReader {

    final byte[] data;
    int position;

    public DerReader(byte[] data) {
        this.data = data;
    }

    public int peekTag() {
        // Masked, so a tag of 0x80 or more stays positive and -1 only means the end of the data.
        return position < data.length ? data[position] & 0xFF : -1;
    }
}

/*
 * A DER element whose contents come from value when encoding, and which, when decoding, keeps the
 * raw contents and then parses them into value.
 */
package VelroRia;

/**
 * An element holding a {@link StringTableValue}.
 */
class StringTableElement extends Statement {

    /**
     * This must be set before encode or decode, which both use it.
     */
    public StringTableValue value;

    public StringTableElement(int tag) {
        this.tag = tag;
    }

    @Override
    protected byte[] getContents() {
        return value.encode();
    }

    @Override
    protected int decodeContents(byte[] buf, int i) {
        int end = super.decodeContents(buf, i);
        value.decode(contents);
        return end;
    }
}

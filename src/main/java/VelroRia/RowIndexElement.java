/*
 * Encodes a long as the minimal two's complement big-endian bytes of BigInteger and reads them
 * back the same way.
 */
package VelroRia;

import java.math.BigInteger;

/**
 * An INTEGER element.
 */
class RowIndexElement extends Statement {

    public long value;

    public RowIndexElement() {
        tag = 2;
    }

    @Override
    protected byte[] getContents() {
        // For example, 128 gives the two bytes 0x00 0x80, since the sign bit needs a byte of its
        // own.
        return BigInteger.valueOf(value).toByteArray();
    }

    @Override
    protected int decodeContents(byte[] buf, int i) {
        int end = super.decodeContents(buf, i);
        // Empty contents decode to 0.
        value = contents.length == 0 ? 0 : new BigInteger(contents).longValue();
        return end;
    }
}

/*
 * Each field holds the array it was given, keyed by index; helpers convert numbers and flags to
 * and from that byte form.
 */
package VelroRia;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of numbered fields, each holding its value encoded as big-endian bytes, with a type
 * and a set of flag bits.
 */
class RecordBase {

    private final Map<Integer, byte[]> fields = new HashMap<>();
    private int type;
    private int flags;

    public byte[] getField(int index) {
        return fields.get(index);
    }

    public void setField(byte[] value, int index) {
        fields.put(index, value);
    }

    public boolean hasField(int index) {
        return fields.containsKey(index);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isBitSet(int bit) {
        // Bit 0 is the lowest: flags 5 (binary 101) has bits 0 and 2 set.
        return (flags >> bit & 1) != 0;
    }

    protected byte[] encodeLong(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte 0 takes bits 56 to 63, so 1 encodes as seven zero bytes followed by 01.
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    protected byte[] encodeInt(int value) {
        return ByteArrays.copyRange(encodeLong(value), 4, 8);
    }

    protected byte[] encodeBoolean(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    protected byte[] encodeBytes(byte[] value) {
        return value.clone();
    }

    protected long toLong(byte[] value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Starting at -1 for a negative first byte sign-extends the result: FF FE gives -1, then
        // -2. An empty array gives 0, not the default, and bytes past eight push the oldest ones
        // out.
        long result = value.length > 0 && value[0] < 0 ? -1 : 0;
        for (byte b : value) {
            result = result << 8 | (b & 0xFF);
        }
        return result;
    }

    protected int toInt(byte[] value) {
        return (int) toLong(value, 0);
    }

    protected boolean toBoolean(byte[] value, boolean defaultValue) {
        return value == null || value.length == 0 ? defaultValue : value[0] != 0;
    }

    /**
     * A length rounded up to the 8-byte alignment of the records.
     */
    protected long adjustLength(long length) {
        // Adds 7, then clears the low three bits: 13 becomes 16, while 16 and 0 stay as they are.
        return (length + 7) & ~7L;
    }

    protected long pack(long length) {
        return adjustLength(length);
    }
}

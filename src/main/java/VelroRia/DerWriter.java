package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes DER: a sequence started takes everything written after it, up to toByteArray.
 */
class DerWriter extends ByteOutput {

    /**
     * Start offsets of the open sequences, in the order opened; a later one lies within every
     * earlier one.
     */
    private final List<Integer> sequences = new ArrayList<>();

    public void startSequence() {
        sequences.add(length());
    }

    public void writeRaw(byte[] bytes) {
        write(bytes);
    }

    /**
     * Writes the bytes as an element of the tag; a BIT STRING (3) gets its count of unused bits, 0.
     */
    public void writeBytes(byte[] bytes, int tag) {
        byte[] contents = bytes;
        if (tag == 3) {
            // The new array starts zeroed, so the first byte is 0 unused bits: {0xAB} becomes
            // {0x00, 0xAB}.
            contents = new byte[bytes.length + 1];
            System.arraycopy(bytes, 0, contents, 1, bytes.length);
        }
        writeElement(tag, contents);
    }

    public void writeOid(String oid) throws EncodingException {
        ByteOutput contents = new ByteOutput();
        try {
            String[] arcs = oid.split("\\.");
            long[] values = new long[arcs.length - 1];
            // The first two arcs make one value: 1.2.840 gives 1*40+2 = 42, then 840. Fewer than
            // two arcs, or an arc that isn't a number, ends up as an EncodingException.
            values[0] = Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]);
            for (int i = 2; i < arcs.length; i++) {
                values[i - 1] = Long.parseLong(arcs[i]);
            }
            for (long value : values) {
                // Base 128, high bit set on every byte but the last. Shift starts at the highest
                // multiple of 7 below the value's bit length: 840 has 10 bits, so shift 7 gives
                // 0x86 and then 0x48. Masking with |1 makes 0 a single byte.
                for (int shift = (63 - Long.numberOfLeadingZeros(value | 1)) / 7 * 7; shift > 0; shift -= 7) {
                    contents.writeByte(0x80 | (int) (value >>> shift) & 0x7f);
                }
                contents.writeByte((int) value & 0x7f);
            }
        } catch (RuntimeException e) {
            throw new EncodingException("Invalid object identifier: " + oid);
        }
        writeElement(6, contents.toByteArray());
    }

    /**
     * The bytes written, each sequence still open closed around what follows its start.
     */
    @Override
    public byte[] toByteArray() {
        byte[] bytes = super.toByteArray();
        // Wraps the last opened first; bytes before a start are never changed, so the earlier
        // offsets still hold.
        for (int k = sequences.size() - 1; k >= 0; k--) {
            int start = sequences.get(k);
            ByteOutput closed = new ByteOutput();
            closed.append(bytes, 0, start);
            closed.writeElement(0x30, java.util.Arrays.copyOfRange(bytes, start, bytes.length));
            bytes = closed.toByteArray();
        }
        return bytes;
    }
}

package VelroRia;

/**
 * Takes off the gzip header (RFC 1952): ten fixed bytes, then the extra field, file name,
 * comment and header CRC that its flags announce.
 */
public class GzipCodec extends PassthroughCodec {

    @Override
    protected int headerLength() {
        // Answers -1 while the buffered bytes don't yet reach the header's end.
        int available = header.length();
        if (available < 10) {
            return -1;
        }
        // The FLG bits are 4 for an extra field, 8 for a file name, 16 for a comment and 2 for a
        // header CRC.
        int flags = header.byteAt(3);
        int length = 10;
        if ((flags & 4) != 0) {
            if (available < length + 2) {
                return -1;
            }
            // XLEN is little-endian, so the bytes 06 00 give 10 + 2 + 6 = 18.
            length += 2 + ((header.byteAt(length) & 0xFF) | (header.byteAt(length + 1) & 0xFF) << 8);
        }
        for (int flag : new int[] { 8, 16 }) {
            if ((flags & flag) != 0) {
                // The name and the comment each end with a zero byte, which length steps past.
                do {
                    if (available <= length) {
                        return -1;
                    }
                } while (header.byteAt(length++) != 0);
            }
        }
        return (flags & 2) != 0 ? length + 2 : length;
    }
}

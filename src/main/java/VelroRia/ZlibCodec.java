package VelroRia;

/**
 * Takes off the zlib header (RFC 1950): CMF and FLG, and the dictionary id when FLG has FDICT.
 */
public class ZlibCodec extends PassthroughCodec {

    @Override
    protected int headerLength() {
        if (header.length() < 2) {
            return -1;
        }
        // FDICT is bit 5 (0x20) of FLG; with it a 4-byte DICTID follows, so 2 + 4 = 6 bytes.
        return (header.byteAt(1) & 0x20) != 0 ? 6 : 2;
    }
}

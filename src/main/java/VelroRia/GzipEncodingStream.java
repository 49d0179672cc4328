/*
 * Wraps an output stream in gzip framing. A fixed ten-byte header is written at start. When
 * finishing, the CRC-32 and byte count of every byte passed to write are appended.
 */
package VelroRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Writes gzip data (RFC 1952): a header, the deflated data, and its CRC-32 and length.
 */
class GzipEncodingStream extends EncodingOutputStream {

    private final CRC32 crc = new CRC32();
    private long size;

    public GzipEncodingStream(OutputStream output) {
        super(output);
    }

    @Override
    protected void onStart() throws IOException {
        // The magic bytes are followed by method 8 (deflate) and a zero flag byte, so no optional
        // header fields follow the ten bytes.
        byte[] header = { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff };
        sink.write(header, 0, header.length);
    }

    @Override
    public void write(byte[] data, int offset, int len) throws IOException {
        super.write(data, offset, len);
        crc.update(data, offset, len);
        size += len;
    }

    @Override
    protected void onFinish() throws IOException {
        byte[] trailer = new byte[8];
        // Both trailer fields are little-endian, and only the low 32 bits of each value are kept:
        // a size of 300 (0x12C) is written as 2C 01 00 00.
        for (int i = 0; i < 4; i++) {
            trailer[i] = (byte) (crc.getValue() >>> (8 * i));
            trailer[4 + i] = (byte) (size >>> (8 * i));
        }
        sink.write(trailer, 0, trailer.length);
    }
}

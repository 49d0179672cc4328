/*
 * Frames the output of the encoding base stream as zlib: onStart writes the two header bytes CMF
 * and FLG, each write also feeds the uncompressed bytes to an Adler-32, and onFinish appends that
 * checksum.
 */
package VelroRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Adler32;

/**
 * Writes zlib data (RFC 1950): a header, the deflated data, and its Adler-32.
 */
class ZlibOutputStream extends EncodingOutputStream {

    private final Adler32 adler = new Adler32();

    public ZlibOutputStream(OutputStream output) {
        super(output);
    }

    @Override
    protected void onStart() throws IOException {
        sink.write(new byte[] { 0x78, (byte) 0x9c }, 0, 2);
    }

    @Override
    public void write(byte[] data, int offset, int len) throws IOException {
        super.write(data, offset, len);
        adler.update(data, offset, len);
    }

    @Override
    protected void onFinish() throws IOException {
        long value = adler.getValue();
        // The 32-bit checksum goes out high byte first.
        sink.write(new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value }, 0, 4);
    }
}

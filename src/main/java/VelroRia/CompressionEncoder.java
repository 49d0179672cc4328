package VelroRia;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Deflates what is written to it (raw deflate, RFC 1951) into its sink.
 */
public class CompressionEncoder {

    private final DataSink sink;
    /**
     * true: raw deflate, with no zlib header or checksum.
     */
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    private final byte[] buffer = new byte[8192];

    public CompressionEncoder(DataSink sink) {
        this.sink = sink;
    }

    public void setLevel(int level) {
        deflater.setLevel(level);
    }

    /**
     * Sets the level while data is being written: the data given so far keeps the old level.
     */
    public void changeLevel(int level) {
        setLevel(level);
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        deflater.setInput(data, offset, length);
        // Drains until all the input is taken, so the caller can reuse the array once write
        // returns.
        while (!deflater.needsInput()) {
            drain(Deflater.NO_FLUSH);
        }
    }

    public void flush() throws IOException {
        // A full buffer may mean more output is waiting, so flushing repeats until one comes back
        // short.
        while (drain(Deflater.SYNC_FLUSH) == buffer.length) {
        }
    }

    public void finish() throws IOException {
        deflater.finish();
        while (!deflater.finished()) {
            drain(Deflater.NO_FLUSH);
        }
        // Frees the deflater; nothing can be written after finish.
        deflater.end();
    }

    private int drain(int flush) throws IOException {
        int count = deflater.deflate(buffer, 0, buffer.length, flush);
        sink.write(buffer, 0, count);
        return count;
    }
}

/*
 * Inflates raw deflate data pulled from the wrapped stream in chunks of up to 8192 bytes. The
 * Inflater is built on the first read, using whatever rawMode holds at that moment. When the
 * inflater wants input and the wrapped stream gives none, the flags decide the outcome: streaming
 * returns 0, lenient returns -1, and otherwise an EOFException is thrown. Closing ends the
 * inflater and closes the wrapped stream only when finalizing is set.
 */
package VelroRia;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads raw deflate data (RFC 1951) from a stream and gives it back inflated. Streaming, it
 * answers 0 when the input runs dry for now; lenient, input that ends early is the end;
 * finalizing, closing it closes the input.
 */
class DecodingInputStream extends InputStream {

    protected final InputStream in;
    protected boolean rawMode = true;
    private Inflater inflater;
    /**
     * The refill buffer, reused for every read from the wrapped stream.
     */
    private final byte[] input = new byte[8192];
    private boolean finalizing;
    private boolean streaming;
    private boolean lenient;

    public DecodingInputStream(InputStream in) {
        this.in = in;
    }

    void setFinalizing(boolean finalizing) {
        this.finalizing = finalizing;
    }

    void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask keeps byte 0xFF as 255 rather than -1. Any count other than 1, including the 0
        // of streaming mode, is answered as -1.
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        if (inflater == null) {
            inflater = new Inflater(rawMode);
        }
        try {
            // Each pass either returns inflated bytes or feeds more input. Once the deflate
            // stream's end is reached, the loop exits with -1.
            while (!inflater.finished()) {
                int count = inflater.inflate(data, offset, length);
                // A zero-length request returns 0 at once, because inflating into no room always
                // yields 0 and the loop would spin.
                if (count > 0 || length == 0) {
                    return count;
                }
                if (inflater.needsDictionary()) {
                    throw new IOException("The compressed data needs a preset dictionary.");
                }
                if (inflater.needsInput()) {
                    int got = in.read(input, 0, input.length);
                    // A result of 0 from the wrapped stream is treated like its end (-1).
                    if (got <= 0) {
                        if (streaming) {
                            return 0;
                        }
                        if (lenient) {
                            return -1;
                        }
                        throw new EOFException("Unexpected end of the compressed data.");
                    }
                    inflater.setInput(input, 0, got);
                }
            }
            return -1;
        } catch (DataFormatException e) {
            throw new IOException("Invalid compressed data: " + e.getMessage(), e);
        }
    }

    @Override
    public int available() throws IOException {
        if (inflater != null && inflater.finished()) {
            return 0;
        }
        // The 1 is a hint that a read may produce data, not a byte count. It is given when the
        // wrapped stream has bytes or the inflater still holds unconsumed input.
        return in.available() > 0 || (inflater != null && !inflater.needsInput()) ? 1 : 0;
    }

    @Override
    public void close() throws IOException {
        if (inflater != null) {
            inflater.end();
        }
        if (finalizing) {
            in.close();
        }
    }
}

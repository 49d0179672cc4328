/*
 * Gzips one or more input streams into a single lazily created gzip stream, which finish ends.
 * Each block of compressed bytes either goes to output or, when WriteToProgressEvent is true at
 * that moment, goes to the operation's onData. The options, level, running byte total and block
 * count are shared across every compress call on one instance.
 */
package VelroRia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Gzips streams to its output, or with the option WriteToProgressEvent=true hands each block of
 * gzip data to its operation's onData. With CloseStreamAfterCompress=true it closes each stream
 * it has read.
 */
public class StreamCompressor {

    private final ExportOperation operation;
    private final Response options = new Response();
    private OutputStream output;
    private GzipEncodingStream gzip;
    private int level = -1;
    private long total;
    private int count;

    public StreamCompressor(ExportOperation operation) {
        this.operation = operation;
    }

    /**
     * Sets an option written as name=value.
     */
    public void setOption(String option) {
        // The name is the text before the first =, so "a=b=c" sets a to "b=c".
        int eq = option.indexOf('=');
        options.set(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
    }

    /**
     * The level takes effect only if it is set before the first compress or finish, because it is
     * applied when the gzip stream is made.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public void compress(InputStream input) throws QueryException {
        try {
            byte[] chunk = new byte[8192];
            // Reading stops when read returns 0 or -1.
            for (int n; (n = input.read(chunk)) > 0;) {
                gzip().write(chunk, 0, n);
            }
            if (StringUtil.toBoolean(options.get("CloseStreamAfterCompress"), false)) {
                input.close();
            }
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Ends the gzip data.
     */
    public void finish() throws QueryException {
        try {
            // If nothing was compressed yet, the stream is created here, so finish alone still
            // produces gzip data.
            gzip().close();
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    private GzipEncodingStream gzip() {
        if (gzip == null) {
            gzip = new GzipEncodingStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                @Override
                public void write(byte[] data, int offset, int len) throws IOException {
                    // The option is read for each block, so changing it between calls redirects
                    // later blocks.
                    if (StringUtil.toBoolean(options.get("WriteToProgressEvent"), false)) {
                        total += len;
                        // The range is copied, so onData gets only this block's bytes. total is
                        // the bytes handed over so far and count numbers blocks from 1: blocks of
                        // 100 and 50 bytes give (100, 1) and then (150, 2).
                        operation.onData(Arrays.copyOfRange(data, offset, offset + len), null, total, ++count);
                    } else {
                        output.write(data, offset, len);
                    }
                }

                @Override
                public void close() throws IOException {
                    output.close();
                }
            });
            // The default of -1 leaves the gzip stream's own level.
            if (level >= 0) {
                gzip.setLevel(level);
            }
        }
        return gzip;
    }
}

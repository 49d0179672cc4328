package VelroRia;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link DataSink} that writes to an output stream, and hands each write to a callback if it has one.
 */
public class OutputStreamSink implements DataSink {

    private final OutputStream output;
    private final OutputCallback callback;
    private boolean finalizing;

    public OutputStreamSink(OutputStream output, OutputCallback callback) {
        this.output = output;
        this.callback = callback;
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // The stream is written first, so when it throws the callback is not called.
        output.write(bytes, offset, length);
        if (callback != null) {
            callback.write(bytes, offset, length);
        }
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public void close() throws IOException {
        // close() leaves the stream open unless setFinalizing(true) came first. It never flushes.
        if (finalizing) {
            output.close();
        }
    }

    @Override
    public void setFinalizing(boolean finalizing) {
        this.finalizing = finalizing;
    }
}

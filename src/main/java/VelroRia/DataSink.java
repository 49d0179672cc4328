package VelroRia;

import java.io.IOException;

/**
 * Where an encoder's output goes. Finalizing, closing it closes its destination too.
 */
public interface DataSink {

    void write(byte[] bytes, int offset, int length) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;

    /**
     * Set this before close to decide whether closing also closes the destination.
     */
    void setFinalizing(boolean finalizing);
}

package VelroRia;

/**
 * Destination for serialized bytes, with an immediate and a buffered write path.
 */
public interface OutputSink {
    /**
     * Bytes given to writeBuffered may be held back until this is called.
     */
    void flush();

    /** Writes {@code length} bytes from {@code buffer[offset]}. */
    void write(byte[] buffer, int offset, int length);

    /** Writes {@code length} bytes from {@code buffer[offset]}, possibly buffered. */
    void writeBuffered(byte[] buffer, int offset, int length);

    void setHandler(OutputHandler handler);
}

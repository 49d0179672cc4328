package VelroRia;

/**
 * Where the rows of frames are written, unless it is disabled.
 */
public interface RowSink {

    void write(Frame frame, byte[] data, Object segment, boolean[] nullMask);

    boolean isEnabled();
}

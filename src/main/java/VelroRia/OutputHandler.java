package VelroRia;

/**
 * Takes the bytes an {@link OutputSink} writes out.
 */
public interface OutputHandler extends OutputCallback {
}

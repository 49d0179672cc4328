package VelroRia;

/**
 * Takes what processor n of a pipe puts out: content for the next one, and the end of it.
 */
public interface PipeListener {

    void feedNext(int n, String content);

    /**
     * n is the index of the processor in the pipe.
     */
    void processFrom(int n);
}

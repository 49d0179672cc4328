package VelroRia;

/**
 * A {@link ByteArrayBuilder} that collects a stream's output.
 */
public class ByteAccumulator extends ByteArrayBuilder {

    /**
     * The backing array stays; only the length goes to zero.
     */
    public void reset() {
        clear();
    }
}

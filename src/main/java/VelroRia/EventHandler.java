package VelroRia;

/**
 * Told of each header of the answers a {@link KeyWrapper} reads.
 */
public interface EventHandler {

    /**
     * Called once for each header, in the order read.
     */
    void onHeader(String name, String value);
}

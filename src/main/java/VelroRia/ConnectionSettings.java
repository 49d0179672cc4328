package VelroRia;

/**
 * The settings of a connection that the query engine reads.
 */
public class ConnectionSettings {

    /**
     * The batch size is fixed at construction and never changes afterwards.
     */
    private final int batchSize;

    public ConnectionSettings(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * How many columns one request may ask for.
     */
    public int getBatchSize() {
        return batchSize;
    }
}

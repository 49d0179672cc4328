package VelroRia;

/**
 * Metadata records as read at one time.
 */
public class DatasetSnapshot {

    private final Dataset[] datasets;

    /**
     * The array is kept as given, not copied; both getters answer that same array.
     */
    public DatasetSnapshot(Dataset[] datasets) {
        this.datasets = datasets;
    }

    public Dataset[] getDatasets() {
        return datasets;
    }

    public Dataset[] toArray() {
        return datasets;
    }
}

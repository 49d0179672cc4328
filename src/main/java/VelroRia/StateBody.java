package VelroRia;

/**
 * The body of a state: a fixed number of bytes, untagged.
 */
class StateBody {

    private final int size;
    public byte[] data;

    public StateBody(int size) {
        this.size = size;
    }

    /**
     * Reads exactly size bytes and replaces data, which stays null until the first read.
     */
    public void read(DataReader stream) {
        data = stream.readRaw(size);
    }
}

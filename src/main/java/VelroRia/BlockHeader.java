package VelroRia;

/**
 * The id and flags that open a block.
 */
class BlockHeader {

    public int id;
    public int flags;

    public void read(DataReader stream) {
        // The id comes before the flags; the order must match the stream.
        id = stream.readInt();
        flags = stream.readInt();
    }
}

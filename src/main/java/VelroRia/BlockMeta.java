package VelroRia;

/**
 * The name of a block.
 */
class BlockMeta {

    public String name;

    public void read(DataReader stream) {
        // Replaces any name read before.
        name = stream.readString();
    }
}

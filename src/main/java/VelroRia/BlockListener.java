package VelroRia;

/**
 * Told each time a block has been read.
 */
public interface BlockListener {

    /**
     * Takes nothing: the listener learns only that a block was read.
     */
    void onBlock();
}

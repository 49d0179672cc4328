package VelroRia;

/**
 * The id and flags that open a state, as a {@link BlockHeader} opens a block.
 */
class StateHeader extends BlockHeader {
}

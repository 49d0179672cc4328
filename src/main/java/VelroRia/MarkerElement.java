package VelroRia;

/**
 * An element that marks by its tag alone, with no contents.
 */
class MarkerElement extends Statement {
}

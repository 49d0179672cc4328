package VelroRia;

/**
 * The result of a token that leaves no value.
 */
class EmptyResult extends EmptyResultBase {
}

package VelroRia;

/**
 * A {@link RecordBase} under the name the header records use.
 */
class FieldRecord extends RecordBase {
}

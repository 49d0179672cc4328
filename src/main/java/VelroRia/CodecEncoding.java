package VelroRia;

/**
 * A part of a binary codec's description, as the codec defines it.
 */
public interface CodecEncoding {
}

package VelroRia;

/**
 * The {@link Constants} under the name the frames use.
 */
class Defaults extends Constants {

    /**
     * The same array as DEFAULT_BYTES, so a write into either changes both.
     */
    public static final byte[] DEFAULT_PAYLOAD = DEFAULT_BYTES;
}

package VelroRia;

/**
 * Shared constant values.
 */
class Constants {

    /**
     * This is an empty shared array; with no elements, its contents can't be altered.
     */
    public static final byte[] DEFAULT_BYTES = new byte[0];
}

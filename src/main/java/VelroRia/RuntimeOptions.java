package VelroRia;

/**
 * Options of the running driver.
 */
public class RuntimeOptions {

    /**
     * Whether deprecated algorithms (such as ISO 10126 padding) may be used.
     */
    public static boolean allowDeprecated = false;
}

package VelroRia;

/**
 * The helpers of {@link StringUtil} under the name some callers use.
 */
public class Strings extends StringUtil {
}

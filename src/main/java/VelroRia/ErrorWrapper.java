package VelroRia;

/**
 * The error helpers of {@link ErrorFactory} under the name some callers use.
 */
public class ErrorWrapper extends ErrorFactory {
}

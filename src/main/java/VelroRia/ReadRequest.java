package VelroRia;

/**
 * Reads the rows of a JSON answer, for a request an operation sends itself.
 */
public class ReadRequest extends JsonResponseParser {
}

package VelroRia;

/**
 * Listens to the parse events a {@link ParserAdapter} forwards.
 */
public interface ParserListener extends ParserCallback {
}

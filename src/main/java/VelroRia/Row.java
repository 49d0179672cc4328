package VelroRia;

/**
 * A row of named values, as a {@link Response} keeps them.
 */
public class Row extends Response {
}

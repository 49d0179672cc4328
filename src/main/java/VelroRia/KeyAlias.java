package VelroRia;

/**
 * The alias of the client certificate a {@link KeyWrapper} presents; none when null.
 */
public class KeyAlias {
}

package VelroRia;

/**
 * The {@link TransportConfig} under the name the token handlers use.
 */
public class ParseContext extends TransportConfig {
}

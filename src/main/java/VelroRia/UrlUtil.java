package VelroRia;

/**
 * The {@link ApiPaths} as the operations name them.
 */
public class UrlUtil extends ApiPaths {
}

package VelroRia;

/**
 * How {@link JsonTreeSerializer} writes a tree: the path delimiter, whether empty leaves are
 * written, and whether the text is normalized.
 */
public class JsonSerializerOptions {

    public char delimiter = '/';
    public boolean includeEmptyValues = true;
    /**
     * Off by default, so the text is written as it stands.
     */
    public boolean renderStrict;
}

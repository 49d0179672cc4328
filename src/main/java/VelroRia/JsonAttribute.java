package VelroRia;

/**
 * A named value attached to a {@link JsonNode}.
 */
public class JsonAttribute {

    /**
     * These are public fields with no checks, and both are null until assigned.
     */
    public String name;
    public String value;
}

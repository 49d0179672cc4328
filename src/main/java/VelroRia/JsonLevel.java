package VelroRia;

/**
 * How {@link JsonBuilder} writes a value: as it is, or as a JSON string, number, boolean or null.
 */
public class JsonLevel {

    public static final int RAW = 0;
    public static final int STRING = 1;
    public static final int NUMBER = 2;
    public static final int BOOLEAN = 3;
    public static final int NULL = 4;
    /**
     * TEXT is another name for STRING, and both render as a JSON string.
     */
    public static final int TEXT = STRING;
}

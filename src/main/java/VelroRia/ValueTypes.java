package VelroRia;

/**
 * How {@link JsonBuilder#put} writes a value.
 */
public class ValueTypes {

    /**
     * Shares JsonLevel's value, so either constant selects the same way of writing.
     */
    public static final int STRING = JsonLevel.STRING;
    public static final int JSON_STRING = 100;
}

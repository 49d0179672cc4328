package VelroRia;

/**
 * A value with the label it is known by and its kind.
 */
public class ValueBase {

    protected final Object value;
    protected final Object label;
    protected final int kind;

    /**
     * The fields are final; subclasses read them directly.
     */
    public ValueBase(Object value, Object label, int kind) {
        this.value = value;
        this.label = label;
        this.kind = kind;
    }
}

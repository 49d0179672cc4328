package VelroRia;

/**
 * What a handler made of a token: its value, or none.
 */
public class Result {

    private final Object value;

    public Result(Object value) {
        // A null value stands for none.
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}

package VelroRia;

/**
 * The {@link Activation} under the name the pushdown visitors use.
 */
public class Context extends Activation {

    /**
     * This adds nothing to Activation; the query passes straight to its constructor.
     */
    public Context(QueryModel query) {
        super(query);
    }
}

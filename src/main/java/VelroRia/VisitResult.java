package VelroRia;

/**
 * The {@link Result} of a visitor.
 */
public class VisitResult extends Result {

    public VisitResult(Object value) {
        // Adds nothing to Result but its type; the value is handed on as given.
        super(value);
    }
}

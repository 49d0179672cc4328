package VelroRia;

/**
 * The empty grouping set: GROUP BY ().
 */
public class EmptyExpression extends SelectItem {

    @Override
    public String toString() {
        // Always "()": the grouping set with no columns.
        return "()";
    }
}

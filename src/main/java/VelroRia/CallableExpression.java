package VelroRia;

/**
 * An expression that has a name: a column's, a function's, or its SQL text.
 */
public abstract class CallableExpression extends ExpressionArg {

    public String getName() {
        return toString();
    }

    public boolean hasName(String name) {
        // Compared in any case; a null name matches nothing.
        return getName() != null && getName().equalsIgnoreCase(name);
    }
}

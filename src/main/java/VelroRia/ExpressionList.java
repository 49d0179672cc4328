package VelroRia;

import java.util.ArrayList;

/**
 * A list of the parts of a statement: expressions, select items, order items, join clauses.
 */
public class ExpressionList<T> extends ArrayList<T> {

    @Override
    public ExpressionList<T> clone() {
        ExpressionList<T> copy = new ExpressionList<T>();
        copy.addAll(this);
        return copy;
    }
}

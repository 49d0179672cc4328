package VelroRia;

import java.util.ArrayList;

/**
 * A list of the parts of a statement: expressions, select items, order items, join clauses.
 */
public class ExpressionList<T extends Expression> extends ArrayList<T> {

    /**
     * The item at the index; a list of unknown item type gives it as an {@link Expression}.
     */
    @Override
    public T get(int index) {
        return super.get(index);
    }

    @Override
    public ExpressionList<T> clone() {
        // A shallow copy: the new list shares its items with this one.
        ExpressionList<T> copy = new ExpressionList<T>();
        copy.addAll(this);
        return copy;
    }
}

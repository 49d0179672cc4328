package VelroRia;

/**
 * A table reference to put in place of another.
 */
public class TableReplacement {

    private final FieldDescriptor from;
    private final FieldDescriptor to;

    /**
     * from is the reference that is replaced and to is what takes its place; neither is checked
     * for null.
     */
    public TableReplacement(FieldDescriptor from, FieldDescriptor to) {
        this.from = from;
        this.to = to;
    }

    public FieldDescriptor getFrom() {
        return from;
    }

    public FieldDescriptor getTo() {
        return to;
    }
}

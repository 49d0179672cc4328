package VelroRia;

/**
 * An entry of an {@link ItemList}: a value and its label.
 */
class Item extends LabeledValue {

    /**
     * The value comes first and the label second, as LabeledValue takes them.
     */
    public Item(Object value, Object label) {
        super(value, label);
    }
}

package VelroRia;

/**
 * Typed access to the {@link Item} entries of a {@link BaseList}.
 */
class ItemList extends BaseList {

    public Item getItem(int i) {
        return (Item)items.get(i);
    }
}

package VelroRia;

/**
 * Typed access to the {@link Item} entries of a {@link BaseList}.
 */
class ItemList extends BaseList
{
  /**
   * Both accessors cast the entry; one that is not an Item throws ClassCastException.
   */
  public Item getElement(int index)
  {
    return (Item)this.items.get(index);
  }

  /**
   * Same lookup as getElement.
   */
  public Item getItem(int i) {
    return (Item)items.get(i);
  }
}

package VelroRia;

class ItemList extends BaseList
{
  public Item getElement(int index)
  {
    return (Item)this.items.get(index);
  }
}

/*
 * Gives TODAY as a range from midnight of a fresh DateTimeValue's day to midnight of the following
 * day, formatted by the resource selector's date formatter.
 */
package VelroRia;

class TodayFunction extends RelativeDateFunction
{
  public TodayFunction(ResourceSelector resourceSelector)
  {
    super(resourceSelector);
  }

  @Override
  public String getName() {
    return "TODAY";
  }

  @Override
  public Literal getStartDate()
  {
    DateTimeValue adjusted = new DateTimeValue();
    DateTimeValue values = new DateTimeValue(adjusted.getYear(), adjusted.getMonth(), adjusted.getDay(), 0, 0, 0);
    return new Literal(LiteralType.DATETIME, this.resourceSelector.getDateFormatter().format(values));
  }

  @Override
  public Literal getEndDate()
  {
    DateTimeValue adjusted = new DateTimeValue();
    // The day is added to the full value rather than to the day number, which leaves month and
    // year changes to DateTimeValue.
    adjusted.addDays(1);
    DateTimeValue values = new DateTimeValue(adjusted.getYear(), adjusted.getMonth(), adjusted.getDay(), 0, 0, 0);
    return new Literal(LiteralType.DATETIME, this.resourceSelector.getDateFormatter().format(values));
  }
}

/*
 * Builds the LAST_N_MONTHS bounds as month-start datetimes, formatted by the resource selector's
 * date formatter.
 */
package VelroRia;

class LastNMonthsFunction extends RelativeDateFunction
{
  public LastNMonthsFunction(ResourceSelector resourceSelector)
  {
    super(resourceSelector);
  }

  @Override
  public String getName() {
    return "LAST_N_MONTHS";
  }

  @Override
  public Literal getStartDate()
  {
    DateTimeValue adjusted = new DateTimeValue();
    adjusted.addMonths(-1 * this.count);
    DateTimeValue values = new DateTimeValue(adjusted.getYear(), adjusted.getMonth(), 1, 0, 0, 0);
    return new Literal(LiteralType.DATETIME, this.resourceSelector.getDateFormatter().format(values));
  }

  @Override
  public Literal getEndDate()
  {
    // With a fresh value in May and count 3, start is 1 February and end is 1 May, both at
    // midnight.
    DateTimeValue adjusted = new DateTimeValue();
    DateTimeValue values = new DateTimeValue(adjusted.getYear(), adjusted.getMonth(), 1, 0, 0, 0);
    return new Literal(LiteralType.DATETIME, this.resourceSelector.getDateFormatter().format(values));
  }
}

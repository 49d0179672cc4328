/*
 * Builds DATETIME literals for quarter starts counted from today's date, formatted with the
 * context's formatter.
 */
package VelroRia;

/**
 * Returns the start of the next quarter, computed from the current date.
 */
class NextQuarterFunction extends DateFunctionBase {

  public NextQuarterFunction(FunctionContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "NEXT_QUARTER";
  }

  @Override
  public Literal getQuarterStart() {
    DateValue date = new DateValue();

    // Adds the months left until the next quarter begins. Example: May is 3 - (4 % 3) = 2 months
    // away, giving July. The day and time are then reset to the 1st at midnight.
    date.addMonths(3 - ((date.getMonth() - 1) % 3));
    date = new DateValue(date.getYear(), date.getMonth(), 1, 0, 0, 0);

    return new Literal(LiteralType.DATETIME, context.getFormatter().format(date));
  }

  @Override
  public Literal getQuarterAfterNext() {
    DateValue date = new DateValue();

    // Adds three more months than getQuarterStart. Example: May gives 6 - 1 = 5 months, landing on
    // October 1.
    date.addMonths(6 - ((date.getMonth() - 1) % 3));
    date = new DateValue(date.getYear(), date.getMonth(), 1, 0, 0, 0);

    return new Literal(LiteralType.DATETIME, context.getFormatter().format(date));
  }

}

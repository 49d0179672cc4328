/*
 * YESTERDAY date function describing a range with two DATETIME literals in the context's date
 * format: the start is 00:00:00 of the day before the date a new DateValue holds, and the end is
 * 00:00:00 of that date itself.
 */
package VelroRia;

class YesterdayFunction extends DateFunction
{
   public YesterdayFunction(FunctionContext context) {
      super(context);
   }

   @Override
   public String getName() {
      return "YESTERDAY";
   }

   @Override
   public Literal getStart() {
      DateValue date = new DateValue();
      date.addDays(-1);
      DateValue beginDay = new DateValue(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
      return new Literal(LiteralType.DATETIME, context.getDateFormat().format(beginDay));
   }

   @Override
   public Literal getEnd() {
      DateValue date = new DateValue();
      // Time is set to 00:00:00, so at 15:30 on the 10th the range runs from the 9th 00:00:00 to
      // the 10th 00:00:00.
      DateValue endDay = new DateValue(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);
      return new Literal(LiteralType.DATETIME, context.getDateFormat().format(endDay));
   }
}

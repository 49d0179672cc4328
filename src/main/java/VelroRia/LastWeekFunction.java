/*
 * SQL function LAST_WEEK returning today's date moved back seven days, built from the year, month
 * and day of now.
 */
package VelroRia;

public class LastWeekFunction extends ScalarFunction
{
   public LastWeekFunction() {
      super("LAST_WEEK", 93, 0, 0);
   }

   @Override
   public Object evaluate(EvalContext ctx, Object[] args) throws Exception
   {
      checkArgs(args);
      DateValue today = DateValue.now();
      DateValue lastweek = new DateValue(today.getYear(), today.getMonth(), today.getDay());
      lastweek.addDays(-7);
      return lastweek;
   }
}

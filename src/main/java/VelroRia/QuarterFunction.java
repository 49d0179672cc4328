/*
 * QUARTER function that converts its single argument to a date and maps months 1 to 3, 4 to 6, 7
 * to 9 and 10 to 12 to quarters 1 to 4, returning null for a null argument.
 */
package VelroRia;

public class QuarterFunction extends ScalarFunction
{
   public QuarterFunction() {
      super("QUARTER", 4, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext ctx, Object[] args) throws Exception
   {
      checkArgs(args);
      if (isNull(args[0])) {
         return null;
      } else {
         int month = DateConverter.toDate(args[0], new DateValue()).getMonth();
         // A month outside 1 to 12 raises the same "Month is not a valid value." error on either
         // side; month 8, for example, returns 3.
         if (month > 0) {
            if (month <= 3) {
               return 1;
            } else if (month <= 6) {
               return 2;
            } else if (month <= 9) {
               return 3;
            } else if (month <= 12) {
               return 4;
            } else {
               throw FunctionErrors.create("Function", FunctionErrors.translate("Month is not a valid value."), new Object[0]);
            }
         } else {
            throw FunctionErrors.create("Function", FunctionErrors.translate("Month is not a valid value."), new Object[0]);
         }
      }
   }
}

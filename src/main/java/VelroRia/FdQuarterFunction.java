/*
 * Returns the first day of a date's quarter, after an optional shift by the second argument
 * counted in quarters.
 */
package VelroRia;

public class FdQuarterFunction extends ScalarFunction
{
  public FdQuarterFunction()
  {
    super("FDQUARTER", 91, 1, 2);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] parameters) throws Exception {
    checkParameterCount(parameters);

    DateTimeValue dt = toDateTime(context, parameters[0], DateTimeValue.defaultValue());

    if (parameters.length >= 2) {
      int q = ValueConverter.toInt(parameters[1], 0);
      dt.addMonths(q * 3);
    }

    // move back to the first month of the quarter
    dt.addMonths(-1 * (dt.getMonth() - 1) % 3);

    // The step above moves May back by (-1·4) % 3 = -1 month to April, and the first day of that
    // month is returned.
    return new DateTimeValue(dt.getYear(), dt.getMonth(), 1);
  }
}

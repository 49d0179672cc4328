/*
 * Implements the MINUTE scalar function. A null argument yields null; any other argument is
 * converted to a date value and its minute is returned.
 */
package VelroRia;

/**
 * Extracts the minute for a date/time expression.
 */
public class MinuteFunction extends ScalarFunction {

  public MinuteFunction() {
    super("MINUTE", 4, 1, 1);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {

    validateArgs(args);

    if (isNull(args[0])) {
      return null;
    } else {
      return converter.convert(args[0], new DateValue()).getMinute();
    }
  }

}

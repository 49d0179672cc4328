package VelroRia;

public class NcharFunction extends ScalarFunction {

  public NcharFunction() {
    super("NCHAR", 12, 1, 1);
  }

  /**
   * Evaluates the NCHAR scalar function: returns the character for the given
   * code, or null when the code is outside the 16-bit range.
   */
  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    if (!checkArguments(args, true)) return null;

    // An argument that cannot be converted falls back to -1, so it also yields null.
    int utf16 = ValueConverter.toInt(args[0], -1);
    if (utf16 < 0 || utf16 > 65535) return null;

    // Returns a single UTF-16 unit, so codes in the surrogate range give an unpaired surrogate.
    return "" + (char) utf16;
  }
}

/*
 * TOSTRING(x) returns its one argument as text, using an empty string as the converter's default,
 * and returns null when checkArgs fails.
 */
package VelroRia;

public class ToStringFunction extends ScalarFunction {
	public ToStringFunction() {
		super("TOSTRING", 12, 1, 1);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		if (!checkArgs(args, true)) {
			return null;
		} else {
			return args != null && args.length > 0 ? converter.toText(args[0], "") : "";
		}
	}
}

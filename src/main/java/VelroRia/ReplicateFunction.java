/*
 * REPLICATE(text, count) repeats the text count times; for example, 'ab' with 3 gives ababab.
 */
package VelroRia;

public class ReplicateFunction extends ScalarFunction {
	public ReplicateFunction() {
		super("REPLICATE", 12, 2, 2);
	}

	@Override
	public Object evaluate(EvalContext context, Object[] args) throws Exception {
		if (!checkArgs(args, true)) {
			return null;
		} else {
			// A negative count gives null, and zero gives an empty string.
			int count = converter.toInt(args[1], 0);
			// The defaultcolumnsize property must hold an Integer, and it caps the count.
			int maxColumnSize = (Integer) context.getProperty("defaultcolumnsize");
			if (count > maxColumnSize) {
				throw ErrorFactory.create("Function",
						ErrorFactory.format("The count ({0}) is greater than the max column size ({1}).",
								new Object[] { count + "", maxColumnSize + "" }),
						new Object[0]);
			} else if (count < 0) {
				return null;
			} else if (count == 0) {
				return "";
			} else {
				StringBuffer buffer = new StringBuffer();
				// A null text is appended by StringBuffer as the four letters null.
				String text = converter.toText(args[0], (String) null);

				while (count > 0) {
					buffer.append(text);
					--count;
				}

				return buffer.toString();
			}
		}
	}
}

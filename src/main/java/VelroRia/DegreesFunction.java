/*
 * Scalar function that converts one numeric argument from radians to degrees and passes null
 * through.
 */
package VelroRia;

/**
 * DEGREES function class.
 */
public class DegreesFunction extends ScalarFunction {

    /**
     * Constructor.
     */
    public DegreesFunction() {
        super("DEGREES", 8, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArguments(args);

        if (isNull(args[0])) {
            return null;
        }

        // A value of pi radians, for example, gives 180 degrees.
        double angle = SqlHelper.toDouble(args[0], 0.0);

        // convert radians to degrees
        return angle * 57.29577951308232;
    }
}

package VelroRia;

/**
 * An {@link AbstractFunction} under the name the scalar functions use.
 */
public abstract class ScalarFunction extends AbstractFunction {

    public ScalarFunction(String name, int sqlType, int minArguments, int maxArguments) {
        // Every argument passes to AbstractFunction unchanged.
        super(name, sqlType, minArguments, maxArguments);
    }
}

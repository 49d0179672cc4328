/*
 * Subclasses implement evaluate, usually calling an argument check first. Each check variant ends
 * in checkArguments(Object[]). The variants with nullCheck run the count check before any NULL
 * scan. The date helper goes through a converter shared by all functions.
 */
package VelroRia;

/**
 * A SQL function the engine evaluates: its name, its SQL type (a java.sql.Types code) and the
 * least and most arguments it takes. The argument checks throw on a wrong count; asked to,
 * they answer false when an argument is NULL.
 */
public abstract class AbstractFunction {

    /**
     * Being static, this single converter instance serves every function of every subclass.
     */
    protected static final ValueConverter converter = new ValueConverter();

    protected final String name;
    protected final int sqlType;
    private final int minArguments;
    private final int maxArguments;

    public AbstractFunction(String name, int sqlType, int minArguments, int maxArguments) {
        this.name = name;
        this.sqlType = sqlType;
        this.minArguments = minArguments;
        this.maxArguments = maxArguments;
    }

    public abstract Object evaluate(EvalContext context, Object[] args) throws Exception;

    public boolean isDeterministic() {
        return true;
    }

    protected void checkArguments(Object[] args) throws QueryException {
        // A null array counts as zero arguments. For example, a function with min 1 and max 2
        // given null throws, reporting count 0, while one with min 0 accepts it.
        int count = args == null ? 0 : args.length;
        if (count < minArguments || count > maxArguments) {
            throw ErrorFactory.create("Function",
                    "The function {0} takes from {1} to {2} arguments, not {3}.",
                    new Object[] { name, minArguments, maxArguments, count });
        }
    }

    protected boolean checkArguments(Object[] args, boolean nullCheck) throws QueryException {
        checkArguments(args);
        // The count check always runs first, so a wrong count throws even when nullCheck is set.
        // With nullCheck false this answers true once the count fits.
        if (nullCheck && args != null) {
            for (Object arg : args) {
                // The first NULL stops the scan: arguments (1, NULL, 3) give false, and the third
                // argument is never looked at.
                if (isNull(arg)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * checkArgs, validateArgs and checkParameterCount all run the same count check under other
     * names.
     */
    protected void checkArgs(Object[] args) throws QueryException {
        checkArguments(args);
    }

    protected void validateArgs(Object[] args) throws QueryException {
        checkArguments(args);
    }

    protected void checkParameterCount(Object[] args) throws QueryException {
        checkArguments(args);
    }

    protected boolean checkArgs(Object[] args, boolean nullCheck) throws QueryException {
        return checkArguments(args, nullCheck);
    }

    protected boolean checkParameters(Object[] args, boolean nullCheck) throws QueryException {
        return checkArguments(args, nullCheck);
    }

    /**
     * NULL is a Java null here. The method is protected and not final, so a subclass overriding it
     * changes what the nullCheck scan treats as NULL.
     */
    protected boolean isNull(Object value) {
        return value == null;
    }

    protected DateTimeValue toDateTime(EvalContext context, Object value, DateTimeValue defaultValue) throws QueryException {
        // The converter's date, taken from its value field, is wrapped in a new DateTimeValue. The
        // context argument is not used.
        return new DateTimeValue(converter.toDate(value, defaultValue).value);
    }
}

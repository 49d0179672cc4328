package VelroRia;

/**
 * A {@link DateRange} of one quarter: from the start of the quarter to the start of the next.
 */
abstract class DateFunctionBase extends DateFunction {

    public DateFunctionBase(FunctionContext context) {
        super(context);
    }

    public abstract Literal getQuarterStart();

    public abstract Literal getQuarterAfterNext();

    @Override
    public Literal getStart() {
        return getQuarterStart();
    }

    /**
     * The end is what getQuarterAfterNext answers; as an end, it is not in the range.
     */
    @Override
    public Literal getEnd() {
        return getQuarterAfterNext();
    }
}

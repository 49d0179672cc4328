package VelroRia;

/**
 * A {@link DateRange} read through its {@link FunctionContext}.
 */
abstract class DateFunction extends DateRange {

    protected FunctionContext context;

    public DateFunction(FunctionContext context) {
        // The context is passed up as the range's config and also kept here.
        super(context);
        this.context = context;
    }
}

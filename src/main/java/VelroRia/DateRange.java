package VelroRia;

/**
 * A relative date range (a SOQL date literal such as TODAY or NEXT_N_YEARS:n): its name and the
 * literals of its start and its end, which is not in the range. N is the range's count.
 */
abstract class DateRange {

    protected ConnectorConfig config;
    /**
     * This is the N of ranges such as NEXT_N_YEARS:n; it stays zero until setCount is called.
     */
    protected int count;

    public DateRange(ConnectorConfig inConfig) {
        this.config = inConfig;
    }

    public abstract String getName();

    public abstract Literal getStart();

    public abstract Literal getEnd();

    public void setCount(int count) {
        this.count = count;
    }
}

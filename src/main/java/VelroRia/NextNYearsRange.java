package VelroRia;

/**
 * This class evaluates a rolling date range for x years.
 */
class NextNYearsRange extends DateRange {
    /**
     * Creates a new NextNYearsRange.
     *
     * @param inConfig The Config for the connector.
     */
    public NextNYearsRange(ConnectorConfig inConfig) {
        super(inConfig);
    }

    /**
     * Returns the range name.
     *
     * @return The range name.
     */
    @Override
    public String getName() {
        return "NEXT_N_YEARS";
    }

    /**
     * Returns the start date of the range.
     *
     * @return The start date of the range.
     */
    @Override
    public Literal getStart() {
        // The range starts at January 1, 00:00, of next year, so the current year is excluded. The
        // month, day and time of now are dropped.
        DateTimeValue now = new DateTimeValue();
        now.addYears(1);
        now = new DateTimeValue(now.getYear(), 1, 1, 0, 0, 0);
        return new Literal(LiteralType.DATETIME, config.getDateConverter().convert(now));
    }

    /**
     * Returns the end date of the range.
     *
     * @return The end date of the range.
     */
    @Override
    public Literal getEnd() {
        DateTimeValue now = new DateTimeValue();
        now.addYears(1 + count); // add 1 because we don't want to include this year
        // For the current year Y and a count of 2, the end is January 1 of Y+3, the first instant
        // after the counted years.
        now = new DateTimeValue(now.getYear(), 1, 1, 0, 0, 0);
        return new Literal(LiteralType.DATETIME, config.getDateConverter().convert(now));
    }
}

/*
 * getStart and getEnd delegate to getStartDate and getEndDate, which subclasses supply; the
 * selector is passed to DateRange and also kept in a field for subclasses.
 */
package VelroRia;

/**
 * A {@link DateRange} read through its {@link ResourceSelector}.
 */
abstract class RelativeDateFunction extends DateRange {

    protected ResourceSelector resourceSelector;

    public RelativeDateFunction(ResourceSelector resourceSelector) {
        super(resourceSelector);
        this.resourceSelector = resourceSelector;
    }

    public abstract Literal getStartDate();

    public abstract Literal getEndDate();

    @Override
    public Literal getStart() {
        return getStartDate();
    }

    @Override
    public Literal getEnd() {
        return getEndDate();
    }
}

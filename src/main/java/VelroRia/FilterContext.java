package VelroRia;

/**
 * A {@link ValueTarget} that a filter translation binds.
 */
public class FilterContext extends ValueTarget {
}

package VelroRia;

/**
 * A column of a statement, as {@link ColumnReference} names it.
 */
public abstract class ColumnItem extends SelectItem {
}

package VelroRia;

/**
 * An INTEGER element, as {@link RowIndexElement}.
 */
class ColumnIndexElement extends RowIndexElement {
}

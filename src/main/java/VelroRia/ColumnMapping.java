package VelroRia;

/**
 * The select item each column of a result maps to, by column index.
 */
public class ColumnMapping {

    /**
     * Public and not copied: the array given is the one read.
     */
    public final SelectItem[] entries;

    public ColumnMapping(SelectItem[] entries) {
        this.entries = entries;
    }
}

package VelroRia;

/**
 * A stored procedure of a source.
 */
public class ProcedureInfo {

    /**
     * The name is kept exactly as given.
     */
    private final String name;

    public ProcedureInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

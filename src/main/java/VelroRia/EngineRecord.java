package VelroRia;

/**
 * A {@link Command} under the name the protocol engine's records use.
 */
public class EngineRecord extends Command {

    public EngineRecord(String text) {
        super(text);
    }

    /**
     * Passed on to Command in the same order.
     */
    public EngineRecord(int id, String name, String data, String label) {
        super(id, name, data, label);
    }
}

package VelroRia;

/**
 * A stream component: the callback it was created with, and where it reports its errors.
 */
public abstract class StreamBase {

    /**
     * Not final, so a subclass may replace the callback after construction.
     */
    protected Object callback;

    public StreamBase(Object callback) {
        this.callback = callback;
    }

    public abstract void report(int error, String text);
}

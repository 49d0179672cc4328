package VelroRia;

/**
 * Encodes bytes given to it: {@link #process} queues them and calls {@link #encode}, which takes
 * them from the queue; {@link #finish} moves the state to 1 (finishing) and encodes once more.
 * States: 0 new, 1 finishing, 2 finished, 3 encoding.
 */
abstract class ByteTransform {

    protected int state;
    protected ByteQueue queue;
    protected long bytesOut;

    public abstract int encode(byte[] data, int offset, int length) throws ComponentException;

    public void process(byte[] data, int offset, int length) throws ComponentException {
        // Queued first, since encode takes its input from the queue through nextByte.
        queue.add(data, offset, length);
        encode(data, offset, length);
    }

    public void finish() throws ComponentException {
        state = 1;
        // Empty input, so this last call has only what is already queued.
        encode(new byte[0], 0, 0);
    }

    protected void initialize() {
        queue.clear();
        bytesOut = 0;
    }

    /**
     * Whether the transform only holds input for now: nothing waits to be encoded.
     */
    protected boolean isBuffering() {
        return queue.isEmpty();
    }

    protected int nextByte() {
        return queue.next();
    }
}

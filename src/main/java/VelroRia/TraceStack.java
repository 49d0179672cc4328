package VelroRia;

/**
 * The nesting of traced operations: each with the query it is about, its text and depth.
 */
public class TraceStack {

    private final TraceStack parent;
    private final QueryObject query;
    private final String text;
    private final int depth;

    /**
     * A stack made here is a root: getParent returns null.
     */
    public TraceStack(QueryObject query, String text, int depth) {
        this(null, query, text, depth);
    }

    private TraceStack(TraceStack parent, QueryObject query, String text, int depth) {
        this.parent = parent;
        this.query = query;
        this.text = text;
        this.depth = depth;
    }

    /**
     * push leaves this frame unchanged, so going back up means keeping getParent. The depth is
     * taken as given, not computed from the parent.
     */
    public TraceStack push(QueryObject query, String text, int depth) {
        return new TraceStack(this, query, text, depth);
    }

    public TraceStack getParent() {
        return parent;
    }

    public int getDepth() {
        return depth;
    }
}

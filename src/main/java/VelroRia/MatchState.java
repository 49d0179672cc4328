package VelroRia;

/**
 * A partial match of a path: the node it stands at, the index of the step it waits for, that
 * step's target, and the child of its node that the walk has reached.
 */
class MatchState {

    private PathNode node;
    private PathNode current;
    private int index;
    private String target;

    public PathNode getNode() {
        return node;
    }

    public void setNode(PathNode node) {
        this.node = node;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * The walk has reached this child of the node.
     */
    public void updateNode(PathNode child) {
        // Only the reached child changes; the node the match stands at stays as it is.
        this.current = child;
    }

    /**
     * Whether the node is the child reached and is the step's.
     */
    public boolean matches(PathNode n, NodeMatcher step) {
        // The comparison is by identity, so a node matches only if it is the very child reached,
        // not an equal one.
        return n == current && step.matches(n);
    }
}

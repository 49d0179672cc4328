package VelroRia;

/**
 * A node of a parsed SQL expression tree.
 */
public abstract class SqlNode {

    /**
     * The node's children, in order; absent parts are null.
     */
    public java.util.List<SqlNode> children() {
        // A node has no children unless its class overrides this.
        return java.util.Collections.emptyList();
    }
}

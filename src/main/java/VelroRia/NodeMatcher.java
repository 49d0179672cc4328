package VelroRia;

/**
 * One step of a path: a node name, "*" (any node), "**" (any depth) or "@name" (an attribute).
 * Names are XML names. Parse errors: 2, not a valid name.
 */
class NodeMatcher {

    private String target;
    private boolean attribute;

    public void reset() {
        target = null;
        attribute = false;
    }

    public int parse(String step) {
        // Resetting first means a failed parse leaves no target, and matches then returns false.
        reset();
        String text = step.trim();
        attribute = text.startsWith("@");
        String name = attribute ? text.substring(1) : text;
        // "**" is allowed only as a node step, so "@**" fails while "@*" passes. A name starts
        // with a letter, '_' or ':', so "1a" returns 2.
        if (!(name.equals("*") || name.equals("**") && !attribute || name.matches("[\\p{L}_:][\\p{L}\\p{N}_:.\\-]*"))) {
            return 2;
        }
        // The target keeps its '@'; matches strips it before looking up the attribute.
        target = text;
        return 0;
    }

    public String getTarget() {
        return target;
    }

    public boolean isAny() {
        return "*".equals(target);
    }

    public boolean isDeep() {
        return "**".equals(target);
    }

    /**
     * Whether the node is this step's: for an attribute step, whether the node has the attribute.
     */
    public boolean matches(PathNode node) {
        if (target == null) {
            return false;
        }
        if (attribute) {
            return target.equals("@*") ? node.hasAttributes() : node.hasAttribute(target.substring(1));
        }
        return matchesDescendant(node);
    }

    /**
     * Whether the node, at any depth, is named as this step says; attribute steps name no node.
     */
    public boolean matchesDescendant(PathNode node) {
        // A "*" or "**" step matches any node, whatever its name.
        return target != null && !attribute && (isAny() || isDeep() || target.equals(node.getName()));
    }
}

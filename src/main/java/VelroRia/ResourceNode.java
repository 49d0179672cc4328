package VelroRia;

/**
 * A named {@link Resource} of the tree.
 */
public abstract class ResourceNode implements Resource {

    /**
     * Set by subclasses; null until one does.
     */
    protected String name;

    public String getName() {
        return name;
    }
}

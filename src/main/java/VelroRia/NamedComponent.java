package VelroRia;

/**
 * A component with a name and a description, running on its {@link ComponentImpl}.
 */
abstract class NamedComponent {

    private final String name;
    private final String description;
    /**
     * Subclasses call through this directly; it is never reassigned.
     */
    protected final ComponentImpl impl;

    protected NamedComponent(String name, String description, ComponentImpl impl) {
        this.name = name;
        this.description = description;
        this.impl = impl;
    }

    public String getName() {
        return name;
    }
}

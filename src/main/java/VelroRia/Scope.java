package VelroRia;

/**
 * The scope a rewrite runs in, which names what it adds.
 */
public class Scope {

    private final VariableGenerator names = new VariableGenerator();

    public String newAlias(String prefix) {
        // Each scope has its own generator, so names from two scopes are not checked against each
        // other.
        return names.next(prefix);
    }
}

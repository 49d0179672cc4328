/*
 * Connection options carrying an expression cache, a cache flag, a mode and a set of lower-cased
 * field aliases to exclude. Copying runs through the constructors: the one-argument form takes the
 * flag and mode from another SessionOptions (otherwise true and None), then the base is built from
 * the source's parent and copyFrom takes over the cache and exclusions. clone goes through the
 * same copy path.
 */
package VelroRia;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Connection options holding an expression cache, a cache flag, a mode and a set
 * of excluded field aliases. The copy constructor takes the cache flag and the
 * mode from another {@link SessionOptions} when one is given.
 */
class SessionOptions extends ConnectionBase {

    enum Mode {
        None,
        Full,
        Immediate
    }

    private ExpressionList<CallableExpression> cache = new ExpressionList<CallableExpression>();
    private boolean cacheEnabled;
    private Mode mode = Mode.None;
    private HashSet<String> exclusions;

    public ExpressionList<CallableExpression> getCache() {
        return cache;
    }

    @Override
    public Object clone() {
        return new SessionOptions(this);
    }

    @Override
    protected void copyFrom(Connection3 other) {
        super.copyFrom(other);
        if (other instanceof SessionOptions) {
            // A source that is not a SessionOptions gets an empty cache list instead.
            this.cache = (ExpressionList) ((SessionOptions) other).cache.clone();
            if (((SessionOptions) other).exclusions != null) {
                // The exclusions are copied into a new set, so later additions to either object do
                // not affect the other. When the source has none, this object keeps null.
                this.exclusions = new HashSet<String>();
                Iterator exclusionKeys = ((SessionOptions) other).exclusions.iterator();
                while (exclusionKeys.hasNext()) {
                    this.exclusions.add((String) exclusionKeys.next());
                }
            }
        } else {
            this.cache = new ExpressionList();
        }
    }

    public SessionOptions(ConnectionBase other) {
        // A source of another type gets caching enabled and mode None.
        this(other, other instanceof SessionOptions ? ((SessionOptions) other).cacheEnabled : true,
                other instanceof SessionOptions ? ((SessionOptions) other).mode : Mode.None);
    }

    public SessionOptions(ConnectionBase other, boolean cacheEnabled, Mode mode) {
        super(other.getParent());
        // These fields are set before copyFrom runs; copyFrom does not touch them.
        this.cacheEnabled = cacheEnabled;
        this.mode = mode;
        copyFrom(other);
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isModeNone() {
        return this.mode == Mode.None;
    }

    public boolean isModeFull() {
        return this.mode == Mode.Full;
    }

    public void addExclusion(FieldDescriptor descriptor) {
        // The set is created even when the alias turns out to be null, in which case nothing is
        // added.
        if (this.exclusions == null) {
            this.exclusions = new HashSet<String>();
        }
        final String alias = descriptor.getAlias();
        if (alias != null) {
            this.exclusions.add(alias.toLowerCase());
        }
    }

    public boolean isExcluded(FieldDescriptor descriptor) {
        // Both sides are lower-cased. For example, after adding alias "Name", a descriptor with
        // alias "NAME" is excluded. A null alias is never excluded.
        return this.exclusions != null && descriptor.getAlias() != null
                && this.exclusions.contains(descriptor.getAlias().toLowerCase());
    }
}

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
    protected void copyFrom(Connection3 connection) {
        super.copyFrom(connection);
        if (connection instanceof SessionOptions) {
            this.cache = (ExpressionList) ((SessionOptions) connection).cache.clone();
            if (((SessionOptions) connection).exclusions != null) {
                this.exclusions = new HashSet<String>();
                Iterator exclusionKeys = ((SessionOptions) connection).exclusions.iterator();
                while (exclusionKeys.hasNext()) {
                    this.exclusions.add((String) exclusionKeys.next());
                }
            }
        } else {
            this.cache = new ExpressionList();
        }
    }

    public SessionOptions(ConnectionBase connection) {
        this(connection, connection instanceof SessionOptions ? ((SessionOptions) connection).cacheEnabled : true,
                connection instanceof SessionOptions ? ((SessionOptions) connection).mode : Mode.None);
    }

    public SessionOptions(ConnectionBase connection, boolean cacheEnabled, Mode mode) {
        super(connection.getParent());
        this.cacheEnabled = cacheEnabled;
        this.mode = mode;
        copyFrom(connection);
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
        if (this.exclusions == null) {
            this.exclusions = new HashSet<String>();
        }
        final String alias = descriptor.getAlias();
        if (alias != null) {
            this.exclusions.add(alias.toLowerCase());
        }
    }

    public boolean isExcluded(FieldDescriptor descriptor) {
        return this.exclusions != null && descriptor.getAlias() != null
                && this.exclusions.contains(descriptor.getAlias().toLowerCase());
    }
}

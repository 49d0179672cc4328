package VelroRia;

import java.util.List;

/**
 * A rule that normalizes a query before it is planned: it runs on a query it matches.
 */
public abstract class NormalizerRule {

    protected final NormalizerKind kind;
    protected final MetadataProvider metadata;
    protected final List<Exception> errors;

    protected NormalizerRule(NormalizerKind kind, MetadataProvider metadata, List<Exception> errors) {
        this.kind = kind;
        this.metadata = metadata;
        this.errors = errors;
    }

    public abstract void apply(QueryObject query, RewriteContext context);

    protected abstract boolean matches(QueryObject query);

    /**
     * Whether the query is a SELECT DISTINCT with a LIMIT.
     */
    protected boolean canApply(QueryObject query) {
        // A negative limit counts as no LIMIT, while LIMIT 0 still qualifies.
        return query instanceof SelectQuery && ((SelectQuery) query).isDistinct() && ((SelectQuery) query).getLimit() >= 0;
    }

    public void run(QueryObject query, RewriteContext context) {
        // The rule applies only to a query it matches; calling apply directly skips that check.
        if (matches(query)) {
            apply(query, context);
        }
    }
}

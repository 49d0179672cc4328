/*
 * Normalizer rule that rewrites a query with DistinctLimitRewriter, adding any problems to the
 * shared errors list.
 */
package VelroRia;

import java.util.List;

public class DistinctLimitRule extends NormalizerRule {

	public DistinctLimitRule(MetadataProvider metadata, List<Exception> errors) {
		super(NormalizerKind.DistinctLimitNormalizer, metadata, errors);
	}

	/**
	 * The object is cast to SelectQuery, so any other query type fails the cast.
	 */
	@Override
	public void apply(QueryObject obj, RewriteContext context) {
		(new DistinctLimitRewriter(null, this.metadata)).rewrite((SelectQuery) obj, this.errors, context);
	}

	@Override
	protected boolean matches(QueryObject obj) {
		// Matching relies only on the base class's canApply check.
		return this.canApply(obj);
	}

}

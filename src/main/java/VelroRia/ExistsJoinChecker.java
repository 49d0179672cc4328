/*
 * Join rewrite step for EXISTS semi- and anti-joins: isApplicable runs an ExistsDetector over the
 * query, and apply builds a chain of rewriters and runs it on the query block.
 */
package VelroRia;

import java.util.List;

final class ExistsJoinChecker extends JoinRewriteStep {

	public ExistsJoinChecker(QueryScope ss, List<Exception> errors) {
		super(RewriteKind.SemiAntiJoinEXISTS, ss, errors);
	}

	@Override
	public void apply(QueryObject qo, TableVisitContext st) {
		ExistsCleanupRewriter after =new ExistsCleanupRewriter(RewriteKind.SemiAntiJoinEXISTS, null, errors);
		UnnestingRewriter unnesting =new UnnestingRewriter(after,errors);
		// Each rewriter is built around the one created just before it, and rewriting enters at
		// ExistsRewriter.
		JoinConversionRewriter conversion =new JoinConversionRewriter(unnesting,errors);
		ExistsRewriter rewriter =new ExistsRewriter(conversion,errors);
		rewriter.rewrite((QueryBlock)qo, scope, st);

	}
	
	@Override
	protected boolean isApplicable(QueryObject qo){
		ExistsDetector detector =new ExistsDetector();
		try {
			detector.visit(qo);
		} catch (Exception e) {
			// A failing visit is recorded in errors, and the step reports whatever the detector
			// had found.
			errors.add(e);
		}
		return detector.isFound();
	}

}

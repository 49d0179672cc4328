/*
 * Walks an expression query tree and applies ExpressionTransformer with a shared SymbolResolver to
 * each callable expression. Anything that is not an ExpressionQuery is left untouched.
 */
package VelroRia;

import java.util.List;

final class TupleRewriter
	extends QueryRewriter
{
	private final SymbolResolver resolver;

	public TupleRewriter ( QueryRewriter parent, List<Exception> errors )
	{
		super( parent, errors );

		this.resolver = new SymbolResolver ();
	}

	@Override
	public void rewrite(
		Connection3 queryObject,
		QueryContext context,
		VariableGenerator vargen)
		throws Exception
	{
		// Only expression objects are handled.

		if (!(queryObject instanceof ExpressionQuery))
		{
			return;
		}

		// For enclosing expressions check substatements.
		// Check contents of lists as well.

		if (queryObject instanceof EnclosingExpression)
		{
			// Enclosing expressions hold no list of their own here; their left and right sides are
			// rewritten recursively.
			rewrite ( ((EnclosingExpression)queryObject).getLeft(), context, vargen );
			rewrite ( ((EnclosingExpression)queryObject).getRight(), context, vargen );
		}
		else
		{
            CallableExpression original;
            CallableExpression expression;
            ExpressionList expressions;

			expressions = queryObject.getExpressions();

			for (int i = 0;i < expressions.size();i++)
            {
                original = (CallableExpression)queryObject.getExpressions().get(i);

				// The transformer returns either the same object or a replacement.
				expression = (CallableExpression)ExpressionTransformer.transform ( original, null, this.resolver );
				
				// Only replaced entries are written back; identity, not equality, decides this.
				if (original != expression)
					expressions.set ( i, expression );
            }
			
			// The list is set back on the query even when no entry changed.
			queryObject.setExpressions( expressions );
		}
	}
	
} // eop TupleRewriter

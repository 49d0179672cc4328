/*
 * Rule visitor for the EquiInnerJoin rule kind. Queries that pass isCandidate are cast to
 * ExpressionQuery and handed to a fresh JoinEliminator with this visitor's context and error list.
 */
package VelroRia;

import java.util.List;

final class EquiInnerJoinVisitor
	extends RuleVisitor
{
	public EquiInnerJoinVisitor(
		QueryContext context,
		List<Exception> errors)
	{
		super(
			RuleKind.EquiInnerJoin,
			context,
			errors);
	}
	
	@Override
	public void apply ( Connection3 queryObject, VariableGenerator varGen )
	{
		new JoinEliminator(
			null,
			this.errors )
			.eliminate (
				(ExpressionQuery)queryObject, this.context, varGen );
	}

	@Override
	protected boolean accepts(
		Connection3 queryObject )
	{
		return( isCandidate(queryObject) );

	}

} // eoc EquiInnerJoinVisitor

/*
 * Removes redundant IN-subquery predicates from the WHERE clause of a query. process hands the
 * WHERE tree and the query's FROM table to simplify, which walks AND nodes recursively and drops
 * any comparison that isRedundantInPredicate approves, with sameTable deciding whether the
 * subquery reads the same table. A dropped branch is signalled by returning null, and its AND
 * parent collapses to the other side.
 */
package VelroRia;

import java.util.List;

/**
 * Simplify the AND objects.
 */

public final class AndSimplifier extends QueryRewriter {

	public AndSimplifier(QueryRewriter p, List<Exception> errors) {
		super(p, errors);
	}

	@Override
	public void process(QueryObject obj,QueryScope scope,TableVisitContext st) throws Exception{
		
		BooleanExpression be = obj.getWhere();
		// simplify returns the same object when nothing was dropped, a smaller tree when part was
		// dropped, or null when every predicate was dropped; a null WHERE comes back as null,
		// unchanged.
		BooleanExpression newExpr =simplify(be, obj.getFrom());
      
		// The reference comparison leaves the query untouched when nothing changed; a null result
		// clears the WHERE entirely.
		if(newExpr != be){
			obj.setWhere(newExpr);
		}
	}
	
	private BooleanExpression simplify(BooleanExpression be, FieldDescriptor fd){
		// Only AND nodes are descended into, so a redundant IN under OR or NOT is kept.
		if(be instanceof LogicalExpression){
			LogicalExpression exp = (LogicalExpression)be;
			if(exp.getOperator() == LogicalOperator.And){
				ExpressionArg left = exp.getLeft();
				ExpressionArg right = exp.getRight();
				ExpressionArg newLeft =left;
				ExpressionArg newRight =right;
				
				if(left instanceof BooleanExpression){
					newLeft = simplify((BooleanExpression)left, fd);
				}
				if(right instanceof BooleanExpression){
					newRight = simplify((BooleanExpression)right, fd);
				}
				boolean isChanged = false;
				if(newLeft != left){
					isChanged = true;
				}
				if(newRight != right){
					isChanged = true;
				}
				// Example: (a = 1) AND (t.f IN (SELECT f FROM t)) leaves newLeft unchanged and
				// makes newRight null, so the whole AND is replaced by a = 1.
				if(isChanged){
					if(newLeft == null && newRight == null){
						return null;
					}else if(newLeft == null){
						return (BooleanExpression)newRight;
					}else if(newRight == null){
						return (BooleanExpression)newLeft;
					}else{
						// A new node is built; exp itself is not modified.
						return new LogicalExpression(newLeft, exp.getOperator(), newRight);
					}
				}
			}
		}else if(be instanceof ComparisonExpression){
			ComparisonExpression cexp = (ComparisonExpression)be;
			if(isRedundantInPredicate(cexp, fd)){
				return null;
			}
		}
		return be;
	}
	
	//top.f IN (SELECT f FROM top) with no WHERE, joins, aggregates or limit in the subquery can be dropped
	private boolean isRedundantInPredicate(ComparisonExpression cexp, FieldDescriptor fd){
		boolean isRedundant = false;
		if(cexp != null && cexp.getOperator() == ComparisonOperator.IN){
			if(cexp.getLeft() instanceof ColumnItem && cexp.getRight() instanceof SubqueryExpression ){
				ColumnItem ci = (ColumnItem)cexp.getLeft();
				QueryBlock sq = ((SubqueryExpression)cexp.getRight()).getQuery();
				if( sq.getWhere() != null){
					return false;
				}
				if(sq.getJoinConditions() != null && sq.getJoinConditions().size() > 0){
					return false;
				}
				if(sq.getAggregateCount() > 0){
					return false;
				}
				if(sq.getLimitValue() > 0){
					return false;
				}
				ExpressionList<SelectItem>  list = sq.getSelectList();
				if(list == null || list.size() != 1){
					return false;
				}
				// Only the names returned by getName are compared, for the outer column and the
				// single selected item.
				if(!StringUtil.areEqual(ci.getName(), list.get(0).getName())){
					return false;
				}
				if(sameTable(fd, sq.getFrom())){
					return true;
				}
			}
		}
		return isRedundant;
	}
	
	/**
	 * Tables match only when catalog, schema and name all agree; aliases are not compared, and a
	 * null descriptor never matches.
	 */
	private boolean sameTable(FieldDescriptor fd1, FieldDescriptor fd2){
		if(fd1 == null || fd2 == null){
			return false;
		}
		if(!StringUtil.areEqual(fd1.getCatalog(), fd2.getCatalog())){
			return false;
		}
		if(!StringUtil.areEqual(fd1.getSchema(), fd2.getSchema())){
			return false;
		}
		if(!StringUtil.areEqual(fd1.getName(), fd2.getName())){
			return false;
		}
		return true;
	}

}

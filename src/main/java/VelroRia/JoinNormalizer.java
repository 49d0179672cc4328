/*
 * Rewrites a SELECT whose FROM is a FULL join into a SELECT over a derived table that unions a
 * LEFT-join copy and a RIGHT-join copy of the query. process recurses into both sides of a union
 * and runs ReferenceCollector over the query. For a FULL join it builds the two copies with
 * buildJoinedTable and copyWithFrom, moves ORDER BY, LIMIT and OFFSET onto the union, and cuts the
 * outer query down to SELECT alias.* FROM it.
 */
package VelroRia;

import java.util.List;

/**
 * Normalize JOIN object.
 */

final class JoinNormalizer extends QueryRewriter {

	/**
	 * Numbers the derived-table aliases q0, q1 and so on for the life of this instance.
	 */
	private int aliasCounter =0;
	public JoinNormalizer(QueryRewriter p, List<Exception> errors) {
		super(p, errors);
	}

	@Override
	public void process(QueryObject obj, QueryScope st, TableVisitContext tvc) throws Exception {
		if(obj instanceof UnionQuery){
			process(((UnionQuery)obj).getLeft(), st, tvc);
			process(((UnionQuery)obj).getRight(), st, tvc);
			return;
		}
		// Anything that is not a union must be a SelectQuery; any other type fails the cast.
		SelectQuery q =(SelectQuery) obj;
		
		FieldDescriptor fd =q.getFrom();
		if(fd ==null){
			return;
		}
		
		// Runs on the original query, before the rewrite below replaces its FROM.
		ReferenceCollector resCollector = new ReferenceCollector(this,this.errors,st,tvc);
		resCollector.collect(q);

		// A FULL join becomes a derived table: LEFT join UNION RIGHT join
		if(q.getFrom().isJoin() && q.getFrom().getJoin().getType() ==JoinType.FULL){
			
			ExpressionList<JoinClause> expList =q.getJoinConditions();
			// Both copies start from the same FROM and join clauses; only the join type differs.
			FieldDescriptor left =this.buildJoinedTable(q.getFrom(), expList, JoinType.LEFT);
			FieldDescriptor right =this.buildJoinedTable(q.getFrom(), expList, JoinType.RIGHT);
			
			SelectQuery leftSubquery =this.copyWithFrom(left,q);
			SelectQuery rightSubquery =this.copyWithFrom(right,q);
			
			UnionQuery uq =new UnionQuery(leftSubquery,obj.getDatabases());
			uq.setOperator(SetOperator.UNION);
			uq.add(rightSubquery);
			
			// ORDER BY, LIMIT and OFFSET apply to the union of both joins, by the names of its columns
			uq.setOrderBy(unqualified(q.getOrderBy()));
			uq.setLimit(q.getLimit());
			uq.setOffset(q.getOffset());
			for(SelectQuery side : new SelectQuery[] { leftSubquery, rightSubquery }){
				side.setOrderBy(new ExpressionList<OrderItem>());
				side.setLimit((ExpressionArg) null);
				side.setOffset((ExpressionArg) null);
			}
			
			// Post-increment: the first rewrite in an instance uses q0, the next q1.
			String alias ="q"+this.aliasCounter++;
			
			FieldDescriptor fdd =FieldDescriptor.builder(uq).withAlias(alias).build();
			String colName =fdd.getAlias();
			TableStarItem si =new TableStarItem(FieldDescriptor.builder(colName).build());
			ExpressionList<SelectItem> newSelectList =new ExpressionList<SelectItem>();
			newSelectList.add(si);
			
			// The outer query keeps only the star over the derived table; its WHERE, GROUP BY and
			// HAVING now live inside each side, and its ordering and paging on the union.
			q.setSelectList(newSelectList);
			q.setFrom(fdd);
			q.setHaving((BooleanExpression)null);
			q.setGroupBy(new ExpressionList<ExpressionArg>(), false);
			
			q.setWhere((BooleanExpression) null);
			
			q.setOrderBy(new ExpressionList<OrderItem>());
			q.setLimit((ExpressionArg) null);
			q.setOffset((ExpressionArg) null);
			
		}
		
	}
	
	/**
	 * Copies the base table without its join, then joins each clause's table onto it in order with
	 * the single given type, so a chain of joins becomes all LEFT or all RIGHT.
	 */
	private FieldDescriptor buildJoinedTable(FieldDescriptor fd, ExpressionList<JoinClause> exp, JoinType compType){
		
		FieldDescriptor newFd =
			FieldDescriptor.builder(fd.getName())
			.with(fd.getQualifier())
			.withAlias(fd.getAlias())
			.with((JoinClause)null)
			
			.with(fd.getHints())
			.with(fd.getPartitions())
			.with(fd.getSample())
			
			.with(fd.getColumnAliases())
			.with(fd.getFlags())
			.build();
		
		for(JoinClause sb : exp){
			
			newFd =JoinBuilder.join(newFd, sb.getTable(), compType, sb.getCondition(), sb.getUsing(), sb.isNatural());
		}
		
		return newFd;
	}
	
	/**
	 * Drops the qualifier of plain column references, so ORDER BY t.x becomes ORDER BY x over the
	 * union's columns; other expressions pass through unchanged.
	 */
	private static ExpressionList<OrderItem> unqualified(ExpressionList<OrderItem> orderBy){
		ExpressionList<OrderItem> items =new ExpressionList<OrderItem>();
		for(OrderItem item : orderBy){
			items.add(item.getExpression() instanceof ColumnReference
					? new OrderItem(new ColumnReference(null, ((ColumnReference) item.getExpression()).getName()), item.getDirection()) : item);
		}
		return items;
	}
	
	/**
	 * Puts the clause objects of q, as they are, on a new SelectQuery with the given FROM; process
	 * then replaces the ORDER BY, LIMIT and OFFSET of each copy.
	 */
	private SelectQuery copyWithFrom(FieldDescriptor fd,SelectQuery q){
		SelectQuery sq =new SelectQuery(null);
		sq.setSelectList(q.getSelectList());
		sq.setFrom(fd);
		sq.setHaving(q.getHaving());
		sq.setGroupBy(q.getGroupBy(), q.isWithRollup());
		sq.setWhere(q.getWhere());
		sq.setLimit(q.getLimit());
		sq.setOrderBy(q.getOrderBy());
		sq.setOffset(q.getOffset());
		return sq;
	}

}

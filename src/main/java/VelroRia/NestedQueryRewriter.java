package VelroRia;

import java.util.List;

/**
 * Rewrite nested queries in the select list to be a left join of the outer and inner query.
 */
public class NestedQueryRewriter extends QueryRewriter {
   /**
    * Names the derived tables NESTED_QUERY1, NESTED_QUERY2 and so on. The count belongs to this
    * instance, so names are unique only within one rewriter.
    */
   private int nestedQueryCounter = 1;
   
   public NestedQueryRewriter(QueryRewriter base, List<Exception> errors) {
      super(base, errors);
   }
   
   @Override
   public void rewriteNode(Connection3 node, QueryContext queryCxt, Scope scope) throws Exception {
      // Only query specifications are rewritten; any other node is left as it is.
      if(!(node instanceof QuerySpecification)) {
         return;
      }
      
      // Each branch of a set query is rewritten on its own, with the same context and scope.
      if(node instanceof SetQuery) {
         rewriteNode(((SetQuery) node).getLeft(), queryCxt, scope);
         rewriteNode(((SetQuery) node).getRight(), queryCxt, scope);
      }
      else {
         ConnectionBase target = (ConnectionBase) node;
         
         // Nested subqueries are visited before this level's GROUP BY check, so they are rewritten
         // even when this level is left unchanged.
         new SubqueryVisitor(this, errors, queryCxt, scope).visit(target);
      
         // Queries that already have a GROUP BY are left unchanged.
         ExpressionList groupBy = target.getGroupBy();
         if(groupBy != null && groupBy.size() > 0) {
            return;
         }
         
         ExpressionList cols = target.getSelectList();
         for(int i = 0; i < cols.size(); ++i) {
            CallableExpression col = (CallableExpression) cols.get(i);
            if(col instanceof ScalarSubquery) {
               ScalarSubquery scalarQuery = (ScalarSubquery) col;
               QuerySpecification   inner = scalarQuery.getExpression().getQuery();
               
               FieldDescriptor outerTableFF = target.getTable();
               FieldDescriptor innerTableFF = inner.getTable();
               
               ExpressionList outerTableRefs = new ExpressionList();
               // Only a subquery whose WHERE compares at least one inner-table column is
               // rewritten. The collected columns become the join keys.
               if(collectCorrelated(inner.getWhere(), innerTableFF, outerTableRefs)) {
                  ExpressionList innerCols = inner.getSelectList();
                  // Only the first inner select item is treated as the subquery's value.
                  CallableExpression innerCol = (CallableExpression) innerCols.get(0);
                  
                  boolean countQuery = false;
                  String alias = scalarQuery.hasAlias() ? scalarQuery.getAlias() : null;
                  if(isSupportedAggregate(innerCol)) {
                     FunctionCall innerAgg = (FunctionCall) innerCol; 
                     
                     if(Strings.equalsIgnoreCase("COUNT", innerAgg.getName()) || Strings.equalsIgnoreCase("COUNT_BIG", innerAgg.getName())) {
                        countQuery = true;
                     }

                     // The outer alias replaces the aggregate's alias, so the outer column
                     // reference built below finds the column in the derived table.
                     if(alias != null) {
                        innerAgg = new FunctionCall(innerAgg.getName(), alias, innerAgg.getArguments(), innerAgg.hasAlias(), innerAgg.getQualifier());
                        innerCols.set(0, innerAgg);
                     }
                     else {
                        alias = innerCol.getAlias();
                     }
                  }
                  else {
                     // A non-aggregate value is wrapped in MAX, so the grouped derived table
                     // yields one value per correlation key.
                     ExpressionList args = new ExpressionList();
                     args.add(innerCols.get(0));
                     if(alias == null) {
                        alias = FunctionCall.defaultAlias("MAX", args);
                     }
                     
                     innerCol = new FunctionCall("MAX", alias, args);
                     innerCols.set(0, innerCol);
                  }
                  
                  // The whole inner WHERE, including predicates unrelated to the outer query,
                  // moves into the join's ON condition.
                  BooleanExpression innerWhere = inner.getWhere();
                  inner.setWhere((BooleanExpression) null);
            
                  // The correlation columns are added to both the select list and GROUP BY, so the
                  // derived table exposes the keys the ON condition refers to.
                  innerCols.addAll(outerTableRefs);
                  
                  for(int j = 0; j < outerTableRefs.size(); ++j) {
                     ExpressionList groupAliases = (ExpressionList) inner.getGroupBy();
                     groupAliases.add(outerTableRefs.get(j));
                  }
                  
                  if(inner.getHavingCount() > 0) {
                     inner.setHaving((Expression) null);
                  }
                  
                  /* Rewrite the outer query from ... SELECT t.a, (SELECT SUM(d.a) FROM d WHERE d.f = t.a) 
                   *  to                              SELECT t.a, nested7.alias 
                   *                                  FROM tableT LEFT JOIN (SELECT SUM(d.a) , d.f 
                   *                                                         FROM d GROUP BY d.f) nested7 ON (tableT.a = nested7.f)
                   */
                  String nestedTableName = "NESTED_QUERY" + nestedQueryCounter++;
                  
                  FieldDescriptor nestedTable   = new FieldDescriptor.SubqueryBuilder(inner).alias(nestedTableName).build();
                  // Inner-table references in the old WHERE are renamed to the derived table. For
                  // example, d.f = t.a becomes NESTED_QUERY1.f = t.a.
                  BooleanExpression join = (BooleanExpression) ExpressionRewriter.replaceTable(innerWhere, null, new TableReplacement(innerTableFF, FieldDescriptor.named(nestedTableName).build()));
                  // The FROM is read again for each subquery, so several rewritten subqueries nest
                  // their LEFT JOINs and outer rows without a match are kept.
                  target.setTable(ExpressionRewriter.join(outerTableFF, nestedTable, JoinType.LEFT, false, false, join));
                  
                  if(countQuery) {
                     // The joined count is null when no inner rows match, but a count must yield 0.
                     FunctionCall  newProjection = buildNullSafeCase(nestedTableName, alias);
                     
                     cols.set(i, newProjection);
                  }
                  else {
                     cols.set(i, new ColumnReference(FieldDescriptor.named(nestedTableName).build(), alias));
                  }
               }
            }
         }
      }
   }

   private boolean isSupportedAggregate(CallableExpression col) {
      if(col instanceof FunctionCall && FunctionRegistry.isAggregate(((FunctionCall) col).getName())) {
         return true;
      }
      
      return false;
   }

   /**
    * Recursively collects column references to the given table from the predicate.
    * Returns false if none are found or if the predicate contains an unsupported expression.
    */
   private boolean collectCorrelated(Expression   arg, FieldDescriptor outerTableF, ExpressionList<CallableExpression> correlated) {
      if(arg instanceof LogicalExpression) {
         LogicalExpression expr = (LogicalExpression) arg;

         if(!collectCorrelated(expr.getLeft(), outerTableF, correlated)) {
            return false;
         }

         if(!collectCorrelated(expr.getRight(), outerTableF, correlated)) {
            return false;
         }
      }
      else if(arg instanceof AliasExpression) {
         return false;
      }
      else if(arg instanceof QuantifiedPredicate) {
         return false;
      }
      else if(arg instanceof ProjectionItem) {
         if(!collectCorrelated(((ProjectionItem) arg).getOperand(), outerTableF, correlated)) {
            return false;
         }
      }
      else if(arg instanceof ComparisonExpression) {
        ComparisonExpression  expr = (ComparisonExpression) arg;
        
        // Either side of a comparison may hold the inner-table column. Names are matched
        // case-insensitively, and columns with no table qualifier are ignored.
        if(expr.getLeft() instanceof ColumnReference && ((ColumnReference) expr.getLeft()).getTable() != null) {
           ColumnReference col = (ColumnReference) expr.getLeft();
           
           if(Strings.equalsIgnoreCase(outerTableF.getReferenceName(), col.getTable().getReferenceName())) {
              correlated.add(col);
           }
        }

        if(expr.getRight() instanceof ColumnReference && ((ColumnReference) expr.getRight()).getTable() != null) {
           ColumnReference col = (ColumnReference) expr.getRight();
           
           if(Strings.equalsIgnoreCase(outerTableF.getReferenceName(), col.getTable().getReferenceName())) {
              correlated.add(col);
           }
        }
      }
      
      if(correlated.isEmpty()) {
         return false;
      }
      
      return true;
   }

   /**
    * Builds CASE WHEN nested.alias IS NOT NULL THEN nested.alias ELSE 0 END. The arguments are an
    * empty first entry, then the test, the result and the default.
    */
   private FunctionCall  buildNullSafeCase(String nestedTableName, String alias) {
      ExpressionList  expr = new ExpressionList();
      ColumnReference    col;
      
      col = new ColumnReference(FieldDescriptor.named(nestedTableName).build(), alias);
      ComparisonExpression ifTest = new ComparisonExpression(col, ComparisonOperator.IS_NOT, Literal.nullValue());

      expr.add(null);
      expr.add(ifTest);
      expr.add(col);
      expr.add(new Literal(new LiteralValue(LiteralType.NUMBER, "0")));
      
      return new FunctionCall("CASE", alias, expr);
   }
   
}

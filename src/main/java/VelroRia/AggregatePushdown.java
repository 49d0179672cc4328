/*
 * Decides, clause by clause, whether parts of a query can be handed to a SaqlQueryBuilder, by
 * overriding the visit and can-push hooks of PushdownVisitor. createPlan stores the query and
 * starts a fresh builder before delegating, so every hook works against that same query and
 * builder. The select, filter, order, qualifier and group hooks return true when the builder
 * accepted the piece and false otherwise, and any exception inside them becomes false. Select and
 * filter visits can clear the builder's dimensions-only flag, which then makes the qualifier and
 * group hooks refuse. Any query whose name starts with "Lens_" is refused by every hook.
 */
package VelroRia;

import java.util.Enumeration;

public class AggregatePushdown extends PushdownVisitor
{
   private QueryBase query;
   private SaqlQueryBuilder builder;
   /**
    * Starts true and is overwritten by each checkSelectable call; while it is false,
    * visitSelectItem skips the dimension check for plain columns.
    */
   private boolean pushable = true;

   @Override
   protected QueryPlan createPlan(QueryBase query) {
      // Query and builder are assigned before delegating because the hooks called during planning
      // read both fields.
      this.query = query;
      this.builder = new SaqlQueryBuilder();
      return super.createPlan(query);
   }

   @Override
   protected boolean visitSelectItem(SelectItem colItem, Context context) {
      if (query.getName().startsWith("Lens_")) {
         return false;
      } else if (!(colItem instanceof LensItem) && !(colItem instanceof LensSource)) {
         try {
            // The catalog is parsed again on every select item; a parse failure lands in the catch
            // and refuses the item.
            builder.setCatalog(ConfigParser.parse(connectionInfo, query.getName()));
            if (colItem instanceof FunctionCall) {
               // && binds tighter than ||, so the query is attached when it has select columns or
               // when the item is itself an aggregate; the SelectQuery cast failing also ends in
               // the catch.
               if (query.getColumns() != null && query.getColumns().size() > 0 || isAggregate(colItem)) {
                  builder.setQuery((SelectQuery)query);
               }

               builder.toSelectClause(colItem);
            } else if (query.getColumns() != null && query.getColumns().size() > 0 && pushable) {
               checkDimension(colItem);
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true when the name is one of the six aggregates, compared case-insensitively, or when
    * any argument nested at any depth is one. For example ROUND(SUM(x)) is true through its
    * argument, while ROUND(x) is false; the loop stops at the first aggregate argument found.
    */
   private boolean isAggregate(SelectItem selectItem) {
      boolean isAggregate = false;
      if (!StringUtil.equalsIgnoreCase(selectItem.getName(), "COUNT") && !StringUtil.equalsIgnoreCase(selectItem.getName(), "SUM") && !StringUtil.equalsIgnoreCase(selectItem.getName(), "AVG") && !StringUtil.equalsIgnoreCase(selectItem.getName(), "MAX") && !StringUtil.equalsIgnoreCase(selectItem.getName(), "MIN") && !StringUtil.equalsIgnoreCase(selectItem.getName(), "MEDIAN")) {
         if (selectItem instanceof FunctionCall) {
            for(int i = 0; !isAggregate && i < ((FunctionCall)selectItem).getArguments().size(); ++i) {
               ExpressionArg arg = (ExpressionArg)((FunctionCall)selectItem).getArguments().get(i);
               if (arg instanceof SelectItem) {
                  isAggregate = this.isAggregate((SelectItem)arg);
               }
            }
         }
      } else {
         isAggregate = true;
      }

      return isAggregate;
   }

   @Override
   protected boolean visitFilter(ExpressionArg filterCol, Context context) {
      if (query.getName().startsWith("Lens_")) {
         return false;
      } else {
         try {
            builder.setQuery(this.query);
            // After the filter is appended, each column the builder recorded a comparison on must
            // also appear in the select list, or dimensions-only is cleared.
            boolean result = builder.appendFilter(filterCol, new StringBuilder(), false, true);
            if (query.getColumns().size() > 0) {
               checkAllSelectable();
            }

            // Filters the builder left as residual are registered under ColumnKey.Where with the
            // base visitor, and their presence also blocks canPushLimit and canPushHaving.
            for (Expression arg : builder.getResidualFilters()) {
               this.registerColumn(arg, ColumnKey.Where);
            }

            return result;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * A column whose "other:colIsDimension" attribute is not true turns dimensions-only off; a
    * dimension column must still be selectable. A catalog lookup error propagates to
    * visitSelectItem and refuses the item.
    */
   private void checkDimension(SelectItem colItem) throws QueryException {
      if (!StringUtil.isTrue(builder.getCatalog().getColumn(colItem.getName()).getAttribute("other:colIsDimension"))) {
         builder.setDimensionsOnly(false);
      } else {
         this.checkSelectable(colItem.getName());
      }

   }

   /**
    * Selectable when some plain ColumnItem in the select list matches the name case-insensitively,
    * or when the name contains "(" and the list holds any ColumnItem. For example "Region" with
    * select list [region] passes, while with no ColumnItem it fails and clears dimensions-only.
    * pushable reflects only the latest call, so in checkAllSelectable the last key decides it,
    * though every failing key has already cleared dimensions-only.
    */
   private void checkSelectable(String filter) {
      boolean selectable = false;

      for (ExpressionArg selectArg : query.getColumns()) {
         if (selectArg instanceof ColumnItem && (StringUtil.equalsIgnoreCase(filter, ((ColumnItem)selectArg).getName()) || filter.contains("("))) {
            selectable = true;
         }
      }

      this.pushable = selectable;
      if (!this.pushable) {
         builder.setDimensionsOnly(false);
      }

   }

   private void checkAllSelectable() {
      // The loop body is empty; checkSelectable runs in the update clause once for each key.
      for(Enumeration e = builder.getComparisonsByColumn().keys(); e.hasMoreElements(); this.checkSelectable((String)e.nextElement())) {
      }

   }

   @Override
   protected boolean visitOrderItem(OrderItem orderItem, Context context) {
      if (query.getName().startsWith("Lens_")) {
         return false;
      } else {
         try {
            // The order item itself is not inspected; the whole ORDER BY is built from the query
            // on every call.
            builder.buildOrderBy((SelectQuery)query, true);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   @Override
   protected boolean visitQualifier(BooleanExpression qualCol, Context context) {
      if (query.getName().startsWith("Lens_")) {
         return false;
      } else if (qualCol == null) {
         return true;
      } else if (!builder.getDimensionsOnly()) {
         return false;
      } else if (((SelectQuery)query).getColumns().size() == 0) {
         return false;
      } else {
         try {
            builder.setQuery((SelectQuery)query);
            builder.appendFilter(qualCol, new StringBuilder(), true, false);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   @Override
   protected boolean visitGroupItem(ExpressionArg groupItem, Context context) {
      if (query.getName().startsWith("Lens_")) {
         return false;
      } else {
         try {
            // Grouping is accepted only while the builder still holds dimensions-only.
            if (!builder.getDimensionsOnly()) {
               return false;
            } else {
               builder.setQuery((SelectQuery)query);
               return true;
            }
         } catch (Exception e) {
            return false;
         }
      }
   }

   @Override
   protected boolean canPushLimit(ExpressionArg havingCol) {
      if (!query.getName().startsWith("Lens_") && builder != null) {
         try {
            // PageSize falls back to 10000 when unset; a limit of 500 then passes as long as no
            // residual filter exists.
            int pageSize = StringUtil.toInt(this.getSettings().getValue("PageSize"), 10000);
            return builder.getResidualFilters().size() == 0 && query.getLimit() < pageSize;
         } catch (QueryException e) {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   protected boolean canPushHaving(ExpressionArg havingCol) {
      if (query.getName().startsWith("Lens_")) {
         return false;
      } else if (builder != null) {
         // Unlike canPushLimit, a missing builder here answers true.
         return builder.getResidualFilters().size() == 0;
      } else {
         return true;
      }
   }
}

/*
 * Decides, clause by clause, which parts of a query can be handed to a SaqlQueryTranslator, and
 * prepares that translator as it goes. createPlan stores the query model and a new translator
 * before delegating to the superclass, and each capability check then reads that shared pair.
 * Every check refuses tables whose name starts with "Lens_" and treats any exception as "not
 * supported". Select and where checks switch the translator's dimension-only grouping flag off
 * when a column is not a grouped dimension, and having and group-by checks then depend on that
 * flag. Residual expressions left over by the where translation block pushing down the limit and
 * aggregation.
 */
package VelroRia;

import java.util.Enumeration;

public class LensQueryFilter extends QueryCapabilities {

    /**
     * Query model passed to createPlan; every check reads the table name, group by, select items
     * or limit from it.
     */
    private QueryModel context;
    private SaqlQueryTranslator translator;
    /**
     * Overwritten by each checkColumnName call; once false, checkColumn skips any further
     * dimension checks for select items.
     */
    private boolean columnAllowed = true;
    /**
     * Set once any function-call select item is seen; supportsWhere then rejects the filter unless
     * there is a group by or the filter used CASE or COALESCE.
     */
    private boolean usesExpressionColumn = false;

    /**
     * Decides whether a select item can be pushed down and prepares the translator for it.
     */
    @Override
    protected boolean supportsSelectItem(SelectItem expression, Activation activation) {
	if (context.getTableName().startsWith("Lens_") || expression instanceof UnsupportedSelectItem
		|| expression instanceof UnsupportedSelectExpression) {
	    return false;
	}
	try {
	    // The setting is read with true as the fallback value, and the result is passed to the
	    // translator before any translation step below uses it.
	    boolean nullsHandledByClient = StringUtil.toBoolean(getSettings().get("HandleAPINullIssues"), true);
	    translator.setNullsHandledByClient(nullsHandledByClient);


	    // The cast throws for an item that is not an ExpressionArg; the catch below turns that
	    // into false.
	    boolean nullSafeGroupKey = translator.isNullSafeGroupKey((ExpressionArg) expression);
	    boolean median = translator.isMedianFunction(expression);
	    // The grouping flag is only set here when nulls are handled by the client; otherwise it
	    // keeps whatever earlier checks left in it.
	    if (nullsHandledByClient && (nullSafeGroupKey || median)) {
		translator.setDimensionOnlyGrouping(true);
	    } else if (nullsHandledByClient) {
		translator.setDimensionOnlyGrouping(false);
	    }

	    // load the metadata of the queried table
	    translator.setTableMetadata(ConfigParser.loadTableMetadata(dataSource, context.getTableName()));

	    // A standalone item is accepted only as the sole select item.
	    if (expression instanceof StandaloneSelectItem && context.getSelectItems().size() > 1) {
		return false;
            } else if (expression instanceof FunctionCall) {
		usesExpressionColumn = true;

		// build the group by when there is one or when the expression contains an aggregate
		if (context.getGroupBy() != null && context.getGroupBy().size() > 0 || containsAggregate(expression)) {
		    translator.buildGroupBy((SelectQuery) context, true, false);
		}
		// A named function, or a null-safe group key, is translated directly; a generic "expr"
		// must instead pass the binary-operation check with dimension-only grouping switched off.
		if (!StringUtil.equalsIgnoreCase(expression.getName(), "expr") || nullSafeGroupKey) {
		    translator.translateSelectExpression(expression, "", true);
		    return true;
		} else {
		    translator.setDimensionOnlyGrouping(false);
		    if (!translator.appendBinaryOperation(new StringBuilder(), (FunctionCall) expression, false)) {
			return false;
		    }
		    return true;
		}
	    } else {
		// A plain column under a group by must be a grouped dimension, or dimension-only grouping
		// is switched off.
		if (context.getGroupBy() != null && context.getGroupBy().size() > 0) {
		    checkColumn(expression);
		}
	    }
	} catch (Exception ex) {
	    return false;
	}
	return true;
    }

    /**
     * Checks if any function in expr is an aggregate
     */
    private boolean containsAggregate(SelectItem expression) {
	// Recurses only through arguments that are themselves SelectItems and stops at the first hit.
	// For example, round(sum(x)) is not an aggregate by name, but its argument sum(x) is, so the
	// result is true.
	boolean containsAggregate = false;
	if (StringUtil.equalsIgnoreCase(expression.getName(), "count") || StringUtil.equalsIgnoreCase(expression.getName(), "sum")
		|| StringUtil.equalsIgnoreCase(expression.getName(), "avg") || StringUtil.equalsIgnoreCase(expression.getName(), "max")
		|| StringUtil.equalsIgnoreCase(expression.getName(), "median") || StringUtil.equalsIgnoreCase(expression.getName(), "min")) {
	    containsAggregate = true;
	} else if (expression instanceof FunctionCall) {
	    for (int i = 0; !containsAggregate && i < ((FunctionCall) expression).getArguments().size(); i++) {
		ExpressionArg arg = (ExpressionArg) ((FunctionCall) expression).getArguments().get(i);
		if (arg instanceof SelectItem) {
		    containsAggregate = containsAggregate((SelectItem) arg);
		}
	    }
	}
	return containsAggregate;
    }

    /**
     * Translates the filter against the stored query model, records any residual expressions as
     * Where residuals, and checks the filter's columns against the group by.
     */
    @Override

    protected boolean supportsWhere(ExpressionArg expression, Activation activation) {
	if (context.getTableName().startsWith("Lens_")) {
	    return false;
	}
	boolean needsSecondPass;
	try {
	    translator.setQueryModel(context);
	    boolean translated = translator.translateFilter(expression, new StringBuilder(), false, true);

	    // Read straight after translateFilter, because the translator's CASE and COALESCE flags
	    // come from that call.
	    needsSecondPass = translator.isUsesCase() || translator.isUsesCoalesce();

            if (context.getGroupBy().size() > 0) {
		checkAllColumns();
            }

            // Residuals are registered before the translated check, so they are recorded even when
            // the filter is rejected.
            for (Expression expr : translator.getResidualExpressions()) {
		addResidualExpression(expr, ColumnKey.Where);
            }
            if (!translated) {
		return false;
            }

	} catch (Exception ex) {
	    return false;
	}
	// For example, a function-call select item, no group by and a filter without CASE or COALESCE
	// leads to false even though the filter translated.
	if (usesExpressionColumn && context.getGroupBy().size() == 0 && !needsSecondPass) {
	    return false;
	}
	return true;
    }

    private void checkColumn(SelectItem expression) throws QueryException {
	if (columnAllowed && context.getGroupBy().size() > 0) {
            checkDimension(expression);
        }
    }

    /**
     * An empty dimension property on the column turns grouping off; otherwise the name must appear
     * among the group-by columns.
     */
    private void checkDimension(SelectItem expression) throws QueryException {
        // an empty dimension flag disables dimension-only grouping
        if (StringUtil.isEmpty(translator.getTableMetadata().getColumn(expression.getName()).getProperty("other:colIsDimension"))) {
	    translator.setDimensionOnlyGrouping(false);
        } else {
	    checkColumnName(expression.getName());
        }
    }

    /**
     * checks if column is on our list and sets allowed to false if it isn't
     *
     * @param columnName
     */
    private void checkColumnName(String columnName) {
	// Any name containing "(" counts as found once the group by holds at least one ColumnItem. For
	// example, "sum(x)" with group by [region] is accepted, while a group by without ColumnItems
	// accepts no name at all.
	boolean currentColumnFound = false;
	for (ExpressionArg column : context.getGroupBy()) {
	    if (!(column instanceof ColumnItem)) {
		continue;
	    } else if (StringUtil.equalsIgnoreCase(columnName, ((ColumnItem) column).getName()) || columnName.contains("(")) {
		currentColumnFound = true;
	    }
	}
	columnAllowed = currentColumnFound;
	// This only ever switches dimension-only grouping off, so a single missing column disables it
	// for the rest of the plan.
	if (!columnAllowed) {
	    translator.setDimensionOnlyGrouping(columnAllowed);
	}
    }

    /**
     * checks all the columns in the where expression
     */
    private void checkAllColumns() {
	// The keys are the column names the translator recorded in its column-operator table during
	// translateFilter.
	Enumeration e = translator.getColumnOperators().keys();
	while (e.hasMoreElements()) {
	    String columnName = (String) e.nextElement();
	    checkColumnName(columnName);
	}
    }

    @Override
    protected boolean supportsOrderBy(OrderItem orderByElement, Activation activation) {
	if (context.getTableName().startsWith("Lens_")) {
	    return false;
	}
	try {
	    // Builds the translator's order by from the whole query; the single order item passed in
	    // is not consulted.
	    translator.buildOrderBy((SelectQuery) context, true);
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    @Override
    protected boolean supportsHaving(BooleanExpression booleanExpression, Activation activation) {
	if (context.getTableName().startsWith("Lens_")) {
	    return false;
	}
	if (booleanExpression == null) {
	    // A null boolean expression represents no having clause, so we turn it into a supported capability.
	    return true;
	}
	// a having clause needs dimension-only grouping and a group by
	if (!translator.isDimensionOnlyGrouping() || ((SelectQuery) context).getGroupBy().size() == 0) {
	    return false;
	}
	try {
	    // The group by is rebuilt before the having clause is translated; the boolean result of
	    // translateFilter is ignored, so only an exception rejects the clause.
	    translator.buildGroupBy((SelectQuery) context, true, false);
	    translator.translateFilter(booleanExpression, new StringBuilder(), true, false);
	    return true;

	} catch (Exception e) {
	    return false;
	}
    }

    @Override
    protected boolean supportsGroupBy(ExpressionArg expression, Activation activation)
    {
	if (context.getTableName().startsWith("Lens_")) {
	    return false;
	}
	try {
	    // The group by is pushed down only if the earlier select and where checks left
	    // dimension-only grouping on.
	    if (!translator.isDimensionOnlyGrouping()) {
		return false;
	    }
	    translator.buildGroupBy((SelectQuery) context, true, false);
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    @Override
    protected boolean supportsLimit(ExpressionArg expression)
    {
	if (context.getTableName().startsWith("Lens_") || translator == null) {
	    return false;
	}

	try {
	    // PageSize falls back to 10000. For example, with no residuals, a limit of 500 is pushed
	    // down, while a limit of 10000 is not, because the comparison is strict.
	    int ipageSize = StringUtil.toInt(getSettings().get("PageSize"), 10000);
            // push down the limit only without residual expressions and when it is below the page size
            return translator.getResidualExpressions().size() == 0 && context.getLimit() < ipageSize;
        } catch (QueryException ex) {
            return false;
        }
    }

    @Override
    protected boolean supportsAggregation(ExpressionArg expression)
    {
	if (context.getTableName().startsWith("Lens_")) {
	    return false;
	}
        // supported only when no residual expressions remain
        if (translator != null) {
            return translator.getResidualExpressions().size() == 0;
        }
        // Before createPlan has created a translator, aggregation is reported as supported.
        return true;
    }

    @Override
    protected QueryPlan createPlan(QueryModel queryModel) {
	context = queryModel;
	// A new translator per plan starts without the flags, metadata and residuals left by the
	// previous query.
	translator = new SaqlQueryTranslator();

	return super.createPlan(queryModel);
    }
}

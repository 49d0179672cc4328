/*
 * Turns parsed SQL pieces (select items, WHERE and HAVING comparisons, ORDER BY and GROUP BY
 * items, CASE and COALESCE calls) into SAQL text fragments. It uses TableMetadata column
 * attributes such as other:saqlColumnName, other:colIsDimension, other:extractValue and
 * other:metadataType to pick names and to reject unsupported forms. appendFilter recurses through
 * AND/OR trees down to appendComparison or appendHavingFunction, which bind operands, choose the
 * operator text and format literal values; comparisons that fail translation go into
 * residualFilters instead of the output. One instance carries state across calls: toSelectClause
 * can clear dimensionsOnly, which buildGroupBy then requires to be true, and caseUsed and
 * inFunctionCall, once set, change how later comparisons are checked and formatted.
 */
package VelroRia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Translates parsed SQL expressions into SAQL operation text.
 * Holds the table metadata, the comparison operator used per column,
 * the dimension-only flag and the list of filters left for local evaluation.
 */
public class SaqlQueryBuilder {

    /**
     * Must be set through setCatalog before any translation, because name resolution and column
     * lookups dereference it with no null check.
     */
    private TableMetadata catalog = null;
    /**
     * Maps an output column name to the last operator text written for it by
     * appendComparisonValue; a repeated column overwrites the earlier entry, and LIKE and IN-list
     * comparisons are not recorded.
     */
    private Hashtable<String, String> comparisonsByColumn = null;
    /**
     * Optional; when set, comparisons on a column check that the column's table matches the table
     * of the query's default alias.
     */
    private ConnectionBase query = null;
    /**
     * Starts true and is only ever cleared by toSelectClause when a selected column lacks the
     * dimension attribute; nothing in this class sets it back except setDimensionsOnly.
     */
    private boolean dimensionsOnly = true;
    /**
     * Set when a COALESCE is translated; not read by any method shown here.
     */
    private boolean coalesceUsed = false;
    /**
     * Set by caseToSql and never reset, so once any CASE has been translated, later date and
     * timestamp comparisons are no longer rejected by appendComparison.
     */
    private boolean caseUsed = false;
    /**
     * Set by toAliasedSql and never reset; appendComparisonValue passes it to formatValue, where
     * true disables the string-type mismatch check.
     */
    private boolean inFunctionCall = false;
    /**
     * Filters that could not be pushed into SAQL, kept for evaluation after the fact; it only
     * grows, since no method here clears it.
     */
    private final ArrayList<Expression> residualFilters = new ArrayList<Expression>();

    /**
     * Created lazily, so callers always get a non-null table, possibly empty if no scalar
     * comparison has been written yet.
     */
    public Hashtable<String, String> getComparisonsByColumn() {
        if (comparisonsByColumn == null)
            comparisonsByColumn = new Hashtable<String, String>();
        return comparisonsByColumn;
    }

    public boolean getDimensionsOnly() {
        return dimensionsOnly;
    }

    public void setDimensionsOnly(boolean dimensionsOnly) {
        this.dimensionsOnly = dimensionsOnly;
    }

    public TableMetadata getCatalog() {
        return catalog;
    }

    public void setCatalog(TableMetadata catalog) {
        this.catalog = catalog;
    }

    /**
     * The argument must actually be a ConnectionBase, otherwise the cast throws
     * ClassCastException.
     */
    public void setQuery(Connection3 queryObject) {
        this.query = (ConnectionBase)queryObject;
    }

    public ArrayList<Expression> getResidualFilters() {
        return residualFilters;
    }

    /**
     * Returns the quoted SAQL name for a column, optionally prefixed with an EXTRACT clause, or an
     * aliased aggregate for a function call; any other expression kind yields an empty string.
     * Selecting a column without the other:colIsDimension attribute clears dimensionsOnly, which
     * makes a later buildGroupBy fail, so select items should be translated before grouping.
     */
    public String toSelectClause(CallableExpression expression) throws ConnectorException {
        String columnSql = "";

        if (expression instanceof ColumnReference) {
            ColumnDef column = catalog.getColumn(expression.getName());
            if (Strings.isEmpty(column.getAttribute("other:colIsDimension")))
                dimensionsOnly = false;
            if (!Strings.isEmpty(column.getAttribute("other:extractValue")))
                columnSql = "EXTRACT (" + column.getAttribute("other:extractValue") + ") as ";
            columnSql = columnSql + "\"" + resolveColumnName(expression.getName()) + "\"";
        } else if (expression instanceof FunctionCall) {
            columnSql = this.toAliasedSql(expression, expression.getAlias(), false);
        }

        return columnSql;
    }

    /**
     * Appends SAQL filter text for an expression tree and returns true only when every leaf
     * comparison was translated. Unsupported comparisons and projection items are added to
     * residualFilters rather than written out, and expression kinds not handled here append
     * nothing and return false.
     */
    public boolean appendFilter(Expression expression, StringBuilder filterSql, boolean isHaving, boolean suppressErrors) throws ConnectorException {
        boolean supported = false;
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            LogicalOperator operator = logical.getOperator();
            String joinWord = "";

            StringBuilder combined = new StringBuilder();
            StringBuilder leftFilter = new StringBuilder();
            StringBuilder rightFilter = new StringBuilder();

            // The left side is always attempted first, so its untranslatable comparisons are
            // recorded as residual even when the whole expression ends up unsupported.
            boolean leftSupported = this.appendFilter(logical.getLeft(), leftFilter, isHaving, suppressErrors);
            boolean rightSupported = false;

            // Under AND the right side is tried regardless, because each supported half still
            // narrows the result; under OR it is tried only when the left side succeeded, since a
            // partial OR would filter out rows that should match.
            if (operator == LogicalOperator.And) {
                rightSupported = this.appendFilter(logical.getRight(), rightFilter, isHaving, suppressErrors);
            } else if (leftSupported && operator == LogicalOperator.Or) {
                rightSupported = this.appendFilter(logical.getRight(), rightFilter, isHaving, suppressErrors);
            }

            if (operator == LogicalOperator.And) joinWord = "AND";
            if (operator == LogicalOperator.Or) joinWord = "OR";

            // The join word is written only when both halves produced text; for example, if the
            // right side failed under AND, only the left filter is emitted, with no dangling AND.
            String separator = (leftFilter.length() != 0 && rightFilter.length() != 0) ? " " + joinWord + " " : "";

            combined.append(leftFilter).append(separator).append(rightFilter);

            filterSql.append(combined);

            // An OR with an unsupported left side never reaches its right side, so rightSupported
            // stays false and the whole OR reports unsupported.
            supported = leftSupported && rightSupported;
        } else if (expression instanceof ProjectionItem) {
            ProjectionItem item = (ProjectionItem) expression;
            // For an aliased projection the inner expression is stored, not the alias wrapper, so
            // residual evaluation works on the underlying expression.
            if (item.getExpression() instanceof AliasExpression) {
                residualFilters.add(((AliasExpression) item.getExpression()).getExpression());
            } else
                residualFilters.add(expression);
        } else if (expression instanceof ComparisonExpression) {
            try {
                if (isHaving)
                    this.appendHavingFunction((ComparisonExpression) expression, filterSql);
                else
                    this.appendComparison((ComparisonExpression) expression, filterSql, suppressErrors);
                supported = true;
            } catch (ConnectorException ex) {
                // The comparison is kept for local evaluation before deciding whether to rethrow,
                // so it is recorded even when the error propagates.
                residualFilters.add(expression);
                // ExpressionException causes are treated as fatal and rethrown; every other
                // ConnectorException is swallowed and the method returns false.
                if (ErrorWrapper.findCause(ex, ExpressionTranslator.ExpressionException.class, ExpressionTranslator.ExpressionException.class, false) != null)
                    throw ex;
            }
        }
        return supported;
    }

    /**
     * Translates one WHERE comparison into filterSql or throws a ConnectorException that
     * appendFilter turns into a residual filter. Operand binding happens before the date and
     * extract checks, because those checks read the bound column.
     */
    private void appendComparison(ComparisonExpression filter, StringBuilder filterSql, boolean suppressErrors) throws ConnectorException {
        ComparisonOperator comparisonOperator = filter.getOperator();
        FilterContext columnValue = new FilterContext();
        FilterContext literalValue = new FilterContext();
        boolean supported = true;
        String operator;
        String columnName = "";
        StringBuilder valueSql = new StringBuilder();

        // When the literal is on the left, the operator's reverse() form is used, because
        // appendComparisonValue always writes the column first; for example, 5 < amount is emitted
        // with the reversed operator after the column.
        operator = this.comparisonOperatorSql(filter.getLeft() instanceof Literal ? comparisonOperator.reverse() : comparisonOperator);
        supported = this.bindComparisonOperands(filter, columnValue, literalValue, catalog, comparisonOperator, columnName, valueSql, suppressErrors);

        if (!supported)
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Comparison type not supported.");

        int sqlType = columnValue.getColumn().getSqlType();
        boolean isDateTime = (sqlType == Types.DATE || sqlType == Types.TIMESTAMP);
        boolean extractUsed = !Strings.isEmpty(columnValue.getColumn().getAttribute("other:extractValue"));

        // Parsed as (isDateTime && !caseUsed) || extractUsed: a DATE or TIMESTAMP column is
        // rejected unless a CASE has already been translated, and a column with an extract value
        // is always rejected.
        if (isDateTime && !caseUsed || extractUsed) {
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.");
        } else
            this.appendComparisonValue(filterSql, columnValue, literalValue, operator, valueSql);
    }

    /**
     * Binds the column and literal (or parameter/function operand) sides of a
     * comparison expression into the two value contexts.
     *
     * @return false when either side could not be bound (operand kind unknown).
     */
    private boolean bindComparisonOperands(ComparisonExpression filter, ValueTarget columnValue, ValueTarget literalValue,
            TableMetadata table, ComparisonOperator comparisonOperator, String tableName,
            StringBuilder functionFilterSql, boolean suppressErrors) throws ConnectorException {

        // Four operand shapes are accepted: column vs literal, column vs parameter, literal vs
        // column, and aggregate function vs literal. For any other shape nothing is bound here, so
        // the result rests on the kinds the two contexts already hold.
        if (filter.getLeft() instanceof ColumnReference && filter.getRight() instanceof Literal) {
            ColumnReference columnRef = (ColumnReference) filter.getLeft();
            if (query != null)
                this.checkTableAlias(columnRef, suppressErrors);
            ConfigParser.bindColumn((ColumnReference) filter.getLeft(), columnValue, table, tableName);
            ConfigParser.bindLiteral((Literal) filter.getRight(), literalValue);
        } else if (filter.getLeft() instanceof ColumnReference && filter.getRight() instanceof ParameterValue) {
            ColumnReference columnRef = (ColumnReference) filter.getLeft();
            if (query != null)
                this.checkTableAlias(columnRef, suppressErrors);
            ConfigParser.bindColumn((ColumnReference) filter.getLeft(), columnValue, table, tableName);
            ConfigParser.bindParameter((ParameterValue) filter.getRight(), literalValue);
        } else if (filter.getRight() instanceof ColumnReference && filter.getLeft() instanceof Literal) {
            ColumnReference columnRef = (ColumnReference) filter.getRight();
            if (query != null)
                this.checkTableAlias(columnRef, suppressErrors);
            ConfigParser.bindColumn((ColumnReference) filter.getRight(), columnValue, table, tableName);
            ConfigParser.bindLiteral((Literal) filter.getLeft(), literalValue);
            ConfigParser.validateOperator(comparisonOperator);
        } else if (filter.getLeft() instanceof FunctionCall && filter.getRight() instanceof Literal) {
            // The function's SQL text goes into functionFilterSql, which appendComparisonValue
            // later uses in place of the column name; the function's first argument must be a
            // ColumnReference, or the cast fails.
            functionFilterSql.append(this.functionToSql((CallableExpression) filter.getLeft(), suppressErrors));
            ColumnReference columnRef = (ColumnReference) ((FunctionCall) filter.getLeft()).getArguments().get(0);
            if (columnRef != null)
                ConfigParser.bindColumn(columnRef, columnValue, table, tableName);
            ConfigParser.bindLiteral((Literal) filter.getRight(), literalValue);
            ConfigParser.validateOperator(comparisonOperator);
        }

        return columnValue.getKind() != ConfigParser.BindingKind.UNKNOWN && literalValue.getKind() != ConfigParser.BindingKind.UNKNOWN;
    }

    /**
     * Throws when the column's field descriptor names a different table than the query's default
     * alias. The error carries a SkipUnsupportedError handler, which toAliasedSql looks for when
     * deciding whether to rethrow from CASE translation. A missing descriptor or suppressErrors
     * skips the check entirely.
     */
    private void checkTableAlias(ColumnReference columnRef, boolean suppressErrors) throws ConnectorException {
        FieldDescriptor fd = columnRef.getFieldDescriptor();
        if (fd != null && !suppressErrors) {
            if (!Strings.equals(fd.getTableName(), query.getFieldDescriptor(query.getDefaultAlias()).getTableName())) {
                throw new WrappedException(new ErrorDetails.ErrorDetailsBuilder().withCategory(ErrorCategory.SQL).withMessage("Invalid table alias for column " + columnRef.getColumnName()).withCode(393220).build()).withHandler(new SkipUnsupportedError());
            }
        }
    }

    /**
     * Writes column, operator and formatted value. The output name is the column name, replaced by
     * the function text when one was produced, and then by other:saqlColumnName when that
     * attribute is set, so the mapped name wins over both.
     */
    private void appendComparisonValue(StringBuilder filterSql, FilterContext columnValue, FilterContext literalValue, String comparisonOperator, StringBuilder operatorSql) throws ConnectorException {
        String columnName;
        String operatorExpressionSql = operatorSql.toString();
        columnName = columnValue.getColumn().getColumnName();
        String mappedColumnName = columnValue.getColumn().getAttribute("other:saqlColumnName");

        if (!Strings.isEmpty(operatorExpressionSql))
            columnName = operatorExpressionSql;

        columnName = Strings.isEmpty(mappedColumnName) ? columnName : mappedColumnName;

        // A non-empty single value or a NULL binding is written as a scalar comparison; otherwise
        // a value list is written as an IN list, and when neither is present nothing is appended.
        if (!Strings.isEmpty(literalValue.value) || literalValue.getKind() == ConfigParser.BindingKind.NULL) {
            if (Strings.equals(comparisonOperator, "LIKE")) {
                this.appendLike(filterSql, columnValue, literalValue, columnName);
            } else {
                this.getComparisonsByColumn().put(columnName, comparisonOperator);
                // Function text is written bare, while plain column names are double-quoted; for
                // example, "region" = 'East' versus SUM(amt) > 100.
                if (!Strings.isEmpty(operatorExpressionSql)) {
                    filterSql.append(columnName).append(" ").append(comparisonOperator).append(" ").append(this.formatValue(columnValue, literalValue, literalValue.getValue(), inFunctionCall));
                } else {
                    filterSql.append("\"").append(columnName).append("\"").append(" ").append(comparisonOperator).append(" ").append(this.formatValue(columnValue, literalValue, literalValue.getValue(), inFunctionCall));
                }
            }
        } else if (literalValue.values != null) {
            this.appendInList(filterSql, columnValue, literalValue, comparisonOperator, columnName);
        }
    }

    /**
     * LIKE values are formatted with the function flag fixed to false, so the string-type mismatch
     * check always applies here regardless of inFunctionCall.
     */
    private void appendLike(StringBuilder filterSql, FilterContext columnValue, FilterContext literalValue, String columnName) throws ConnectorException {
        String value = this.formatValue(columnValue, literalValue, literalValue.getValue(), false);
        filterSql.append("\"").append(columnName).append("\"").append(" LIKE ").append(value);
    }

    /**
     * Only IN and NOT IN are written; a value list paired with any other operator appends nothing.
     * Each element is formatted on its own and joined with commas, giving, for example, "region"
     * IN ('East', 'West').
     */
    private void appendInList(StringBuilder filterSql, FilterContext columnValue, FilterContext literalValue, String comparisonOperator, String columnName) throws ConnectorException {
        if (Strings.equals(comparisonOperator, "IN") || Strings.equals(comparisonOperator, "NOT IN")) {
            StringBuilder values = new StringBuilder();

            for (int i = 0; i < literalValue.values.size(); i++) {
                values.append(this.formatValue(columnValue, literalValue, literalValue.values.get(i), false));
                values.append(i < literalValue.values.size() - 1 ? ", " : "");
            }

            filterSql.append("\"").append(columnName).append("\"").append(" ").append(comparisonOperator).append(" ").append("(").append(values).append(")");
        }
    }

    /**
     * Accepts only a supported aggregate on the left with exactly one argument, which must be a
     * ColumnReference (the cast fails otherwise), and a Literal on the right. COUNT is allowed
     * only over *. The argument goes through resolveColumnName, so SUM over a column mapped to amt
     * compared with > 100 yields SUM(amt) > 100.
     */
    private void appendHavingFunction(ComparisonExpression filter, StringBuilder filterSql) throws ConnectorException {
        Expression columnRef = filter.getLeft();
        if (columnRef instanceof FunctionCall) {
            String functionName = ((FunctionCall) columnRef).getName();

            if (!this.isSupportedFunction(functionName.toLowerCase()))
                throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");

            if (((FunctionCall) columnRef).getArguments().size() == 1) {
                String columnNameInFunction = ((ColumnReference)((FunctionCall) columnRef).getArguments().get(0)).getColumnName();
                if (Strings.equals(functionName, "COUNT") && !Strings.equals(columnNameInFunction, "*"))
                    throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");
                String comparisonOperator = this.comparisonOperatorSql(filter.getOperator());
                filterSql.append(functionName.toUpperCase() + "(" + this.resolveColumnName(columnNameInFunction) + ")").append(" ").append(comparisonOperator).append(" ").append(this.toOperandSql((Literal) filter.getRight()));
            } else
                throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");
        } else
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "HAVING is supported only for aggregate functions.");
    }

    /**
     * Decides how one value is written for a given column. It rejects the filter when the column's
     * SQL type name differs from its other:metadataType attribute, that attribute is "string", and
     * bFunction is false. NULL bindings become the word NULL, VARCHAR values are single-quoted
     * with quotes doubled, and any other type is written as given.
     */
    private String formatValue(FilterContext columnValue, FilterContext literalValue, String value, Boolean bFunction) throws ConnectorException {
        int columnSqlType = columnValue.getColumn().getSqlType();
        String columnSqlTypeName = SqlTypeNames.nameOf(columnSqlType);
        String saqlTypeAttr = columnValue.getColumn().getAttribute("other:metadataType");
        boolean isStringColumn = Strings.equals(saqlTypeAttr, "string");
        // When the two type names match, there is no mismatch; when they differ, it counts as one
        // only for a string metadata type outside a function, so a numeric metadata type never
        // triggers the rejection.
        boolean typeMismatch = Strings.equals(columnSqlTypeName, saqlTypeAttr) ? false : isStringColumn && !bFunction;

        if (typeMismatch) {
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.");
        } else if (literalValue.kind == ConfigParser.BindingKind.NULL) {
            value = "NULL";
        } else if (columnSqlType == Types.VARCHAR) {
            value = quoteLiteral(value);
        }

        return value;
    }

    /**
     * Builds a comma-separated ORDER BY list such as "Region" ASC, total DESC. Columns are written
     * with the catalog's column name, not the SAQL mapping. Functions are written by alias, and
     * other sort keys are skipped unless bFunction is true, in which case they raise an error.
     */
    public String buildOrderBy(ConnectionBase query, boolean bFunction) throws ConnectorException {
        StringBuilder queryBuilder = new StringBuilder();
        String direction;

        for (OrderItem sortItem : query.getOrderItems()) {
            direction = sortItem.getDirection() == SortDirection.Asc ? "ASC" : "DESC";
            if (sortItem.getExpression() instanceof ColumnReference) {
                ColumnReference sortKey = (ColumnReference) sortItem.getExpression();
                ColumnDef column = catalog.getColumn(sortKey.getColumnName());
                String columnName = column.getColumnName();
                if (queryBuilder.length() > 0)
                    queryBuilder.append(", ");
                queryBuilder.append("\"").append(columnName).append("\"").append(" ").append(direction);
            } else if (sortItem.getExpression() instanceof FunctionCall) {
                FunctionCall sortKey = (FunctionCall) sortItem.getExpression();
                String alias = sortKey.getAlias();
                // A sort function without its own alias borrows the alias of the first select item
                // with the same function name and the same argument text; if none matches, alias
                // stays empty or null and is written as such.
                if (Strings.isEmpty(alias)) {
                    for (CallableExpression col : query.getSelectItems()) {
                        if (col instanceof FunctionCall && ((FunctionCall) col).getArguments().toString().equals(sortKey.getArguments().toString()) && Strings.equals(((FunctionCall) col).getName(), sortKey.getName())) {
                            alias = ((FunctionCall) col).getAlias();
                            break;
                        }
                    }
                }
                if (queryBuilder.length() > 0)
                    queryBuilder.append(", ");
                queryBuilder.append(alias).append(" ").append(direction);
            } else if (bFunction) {
                throw ErrorFactory.create(ErrorCategory.SQL, 393220, "ORDER BY statement is not supported.");
            }
        }

        return queryBuilder.toString();
    }

    /**
     * Returns the grouping terms in query order. It throws when dimensionsOnly has been cleared,
     * even if there are no group-by items, and it throws for any group item that is not a
     * dimension column.
     */
    public ArrayList<String> buildGroupBy(ConnectionBase query) throws ConnectorException {
        ArrayList<String> groupingSql = new ArrayList<String>();
        String columnReference = "";

        if (dimensionsOnly) {
            if (query.getGroupByItems() != null) {
                for (Expression groupExpression : query.getGroupByItems()) {
                    if (groupExpression instanceof ColumnReference) {
                        ColumnReference column = (ColumnReference) groupExpression;
                        ColumnDef columnDef;
                        try {
                            columnDef = catalog.getColumn(column.getColumnName());
                        } catch (Exception ex) {
                            groupingSql.add(column.getColumnName());
                            continue;
                        }

                        if (!Strings.isEmpty(columnDef.getAttribute("other:colIsDimension")) && dimensionsOnly) {
                            String columnName = columnDef.getColumnName();
                            if (!Strings.isEmpty(columnDef.getAttribute("other:extractValue")))
                                columnReference = "EXTRACT (" + columnDef.getAttribute("other:extractValue") + ")";
                            else {
                                String mappedName = this.columnName(column);
                                columnReference = "\"" + (Strings.isEmpty(mappedName) ? columnName : mappedName) + "\"";
                            }

                            groupingSql.add(columnReference);
                        } else
                            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "TableauCRM supports grouping only by columns that are dimensions.");
                    } else
                        throw ErrorFactory.create(ErrorCategory.SQL, 393220, "TableauCRM supports grouping only by columns that are dimensions.");
                }
            }
        } else
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "TableauCRM supports grouping only by columns that are dimensions.");

        return groupingSql;
    }

    /**
     * Renders one operand: a column as its raw name, a string literal single-quoted with quotes
     * doubled, a NULL literal as NULL, any other literal as its text, a function through
     * functionToSql, and any other kind as an empty string.
     */
    private String toOperandSql(Expression expression) throws ConnectorException {
        String operand = "";
        if (expression instanceof ColumnReference) {
            operand = ((ColumnReference) expression).getColumnName();
        } else if (expression instanceof Literal) {
            Literal value = (Literal) expression;
            if (value.getValue().getType() == LiteralType.STRING)
                operand = quoteLiteral(value.getValue().getText());
            else if (value.getValue().getType() == LiteralType.NULL)
                operand = "NULL";
            else
                operand = value.asText();
        } else if (expression instanceof FunctionCall) {
            operand = this.functionToSql((CallableExpression) expression, false);
        }
        return operand;
    }

    /**
     * Renders an unaliased aggregate or CASE. Non-CASE functions need a ColumnReference as their
     * first argument; COUNT is allowed only over * and is written as COUNT() with no argument,
     * while other aggregates use the resolved name, for example MAX(amt).
     */
    private String functionToSql(CallableExpression functionExpression, boolean bFunction) throws ConnectorException {
        String functionSql;
        String argument;

        String functionName = functionExpression.getName();
        if (!this.isSupportedFunction(functionName.toLowerCase()))
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");

        if (Strings.equals(functionName, "CASE")) {
            functionSql = this.caseToSql((FunctionCall) functionExpression, null, bFunction);
            return functionSql;
        }

        // The cast assumes the first argument is a column; a nested function or literal here
        // causes a ClassCastException rather than a ConnectorException.
        ColumnReference columnReference = (ColumnReference) ((FunctionCall) functionExpression).getArguments().get(0);
        argument = columnReference.getColumnName();
        if (Strings.equals(functionName, "COUNT") && !Strings.equals(argument, "*"))
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");
        if (!Strings.equals(functionName, "COUNT"))
            argument = this.resolveColumnName(argument);
        if (Strings.equals(functionName, "COUNT"))
            functionSql = functionName.toUpperCase() + "()";
        else
            functionSql = functionName.toUpperCase() + "(" + argument + ")";

        return functionSql;
    }

    /**
     * Maps each supported comparison operator to its SAQL text; any other operator raises the same
     * "not supported" error that appendFilter turns into a residual filter.
     */
    private String comparisonOperatorSql(ComparisonOperator comparisonOperator) throws ConnectorException {
        switch (comparisonOperator) {
            case EQUAL: return "=";
            case NOT_EQUAL: return "!=";
            case SMALLER: return "<";
            case SMALLER_EQUAL: return "<=";
            case BIGGER: return ">";
            case BIGGER_EQUAL: return ">=";
            case IN: return "IN";
            case NOT_IN: return "NOT IN";
            case IS: return "IS";
            case IS_NOT: return "IS NOT";
            case LIKE: return "LIKE";
            default:
                throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Comparison type not supported.");
        }
    }

    /**
     * Renders a select-list function with an AS alias and sets inFunctionCall for the rest of this
     * instance's life. COALESCE and CASE are delegated; an aggregate over a CASE nests the CASE
     * text, and any other nested function is rejected.
     */
    public String toAliasedSql(CallableExpression functionExpression, String alias, Boolean bFunction) throws ConnectorException {
        String updatedStatement = "";
        inFunctionCall = true;
        FunctionCall function = (FunctionCall) functionExpression;
        String functionName = functionExpression.getName();

        if (!this.isSupportedFunction(functionName.toLowerCase()))
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");

        if (Strings.equals(functionName, "COALESCE"))
            return this.coalesceToSql(function, alias);

        if (Strings.equals(functionName, "CASE")) {
            // CASE errors are swallowed, returning an empty string so the item is dropped from the
            // select, unless the cause carries SkipUnsupportedError or bFunction is true, in which
            // case the unwrapped error is rethrown.
            try {
                updatedStatement = this.caseToSql(function, alias, bFunction);
            } catch (ConnectorException ex) {
                if (ErrorWrapper.findCause(ex, SkipUnsupportedError.class, SkipUnsupportedError.class, false) != null || bFunction)
                    throw ErrorWrapper.unwrap(ex, SkipUnsupportedError.class);
            }
            return updatedStatement;
        }

        Expression expression = function.getArguments().get(0);

        if (expression instanceof FunctionCall) {
            if (Strings.equals(((FunctionCall)expression).getName(), "CASE"))
                return functionName.toUpperCase() + "(" + this.caseToSql((FunctionCall) expression, null, bFunction) + ") AS \"" + functionExpression.getAlias() + "\"";
             else
                throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");
        }

        String argument = ((ColumnReference)expression).getColumnName();

        if (Strings.equals(functionName, "COUNT") && !Strings.equals(argument, "*"))
            throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.");
        if (!Strings.equals(functionName, "COUNT"))
            argument = this.resolveColumnName(argument);

        return functionName.toUpperCase() + "(" + argument + ") AS \"" + alias + "\"";
    }

    private String columnName(ColumnReference column) throws ConnectorException {
        return this.resolveColumnName(column.getColumnName());
    }

    /**
     * Returns other:saqlColumnName for a known column, the catalog's fallback name when that
     * attribute is empty, and the input unchanged when the catalog lacks the column.
     */
    private String resolveColumnName(String columnRef) throws ConnectorException {
        String columnName = columnRef;

        if (catalog.hasColumn(columnName)) {
            columnName = catalog.getColumn(columnName).getAttribute("other:saqlColumnName");
            if (Strings.isEmpty(columnName))
                columnName = catalog.getFallbackName(columnRef);
        }
        return columnName;
    }

    /**
     * Builds a CASE expression from a flat argument list. Before a null entry it works in simple
     * form: a column starts CASE "col", literals alternate WHEN and THEN, and the last literal
     * becomes ELSE. After the null, boolean conditions become WHEN clauses translated by
     * appendFilter, and values become THEN, or ELSE at the last position. For example, Status,
     * 'A', 'Active', 'X' gives CASE "status" WHEN 'A' THEN 'Active' ELSE 'X' END.
     */
    private String caseToSql(FunctionCall function, String alias, boolean suppressErrors) throws ConnectorException {
        caseUsed = true;
        String columnName;
        String caseFilter = "";
        boolean elseReached = false;
        StringBuilder caseExpression = new StringBuilder();

        ExpressionList arguments = function.getArguments();

        for (int i = 0; i < arguments.size(); i++) {
            Expression argument = arguments.get(i);

            // a null entry separates the simple CASE part from the condition/result pairs
            if (argument == null) {
                elseReached = true;
                continue;
            }

            if (elseReached == false) {
                if (argument instanceof ColumnReference) {
                    columnName = this.columnName((ColumnReference) argument);
                    caseExpression.append("CASE \"").append(columnName).append("\"");
                } else if (argument instanceof Literal) {
                    if (i == arguments.size() - 1)
                        caseExpression.append(" ELSE ").append(this.toOperandSql((Literal) argument));
                    else if ( Strings.isEmpty(caseFilter) ) {
                        caseExpression.append(" WHEN ").append(this.toOperandSql((Literal) argument));
                        caseFilter = "WHEN";
                    } else if ( Strings.equals(caseFilter, "WHEN") ) {
                        caseExpression.append(" THEN ").append(this.toOperandSql((Literal) argument));
                        caseFilter = "THEN";
                    } else if ( Strings.equals(caseFilter, "THEN") ) {
                        caseExpression.append(" WHEN ").append(this.toOperandSql((Literal) argument));
                        caseFilter = "WHEN";
                    }
                }
            } else if (argument instanceof BooleanExpression) {
                BooleanExpression logicalExpression = (BooleanExpression) argument;
                StringBuilder filter = new StringBuilder();
                // Conditions go through the WHERE path with isHaving false, so an untranslatable
                // comparison inside a CASE is also added to residualFilters.
                this.appendFilter(logicalExpression, filter, false, suppressErrors);

                if (caseExpression.length() == 0) {
                    caseExpression.append("CASE WHEN ").append(filter.toString());
                } else {
                    caseExpression.append(" WHEN ").append(filter);
                }
                continue;
            } else if (argument instanceof Literal) {
                // With exactly three arguments (separator, one condition, one value), the last
                // value is a THEN, not an ELSE, because the single condition still needs its
                // result.
                if (i >= arguments.size() - 1 && arguments.size() != 3) {
                    caseExpression.append(" ELSE ").append(this.toOperandSql((Literal) argument));
                } else {
                    caseExpression.append(" THEN ").append(this.toOperandSql((Literal) argument));
                }
            } else if (argument instanceof FunctionCall) {
                String functionSql = this.functionToSql((CallableExpression) argument, false);
                if (i >= arguments.size() - 1 && arguments.size() != 3)
                    caseExpression.append(" ELSE ").append(functionSql);
                else
                    caseExpression.append(" THEN ").append(functionSql);
            } else if (argument instanceof ColumnReference) {
                columnName = this.columnName((ColumnReference) argument);
                if (i >= arguments.size() - 1 && arguments.size() != 3)
                    caseExpression.append(" ELSE '").append(columnName).append("'");
                else
                    caseExpression.append(" THEN '").append(columnName).append("'");
            }

        }

        // END is added only when something was produced, so an argument list with nothing
        // translatable returns an empty string, without an alias.
        if (caseExpression.length() > 0)
            if (Strings.isEmpty(alias))
                caseExpression.append(" END");
            else
                caseExpression.append(" END AS ").append("\"").append(alias).append("\"");

        return caseExpression.toString();
    }

    /**
     * Writes COALESCE over columns (double-quoted, resolved names), functions and literals in
     * argument order, always followed by AS and the alias; argument kinds other than these are
     * skipped. For example, COALESCE("amt", 0) AS "value".
     */
    private String coalesceToSql(FunctionCall function, String alias) throws ConnectorException {
        coalesceUsed = true;
        String columnName;
        StringBuilder coalesceExpression = new StringBuilder();

        for (Expression argument : function.getArguments()) {
            if (argument instanceof ColumnReference) {
                columnName = this.columnName((ColumnReference) argument);
                if (coalesceExpression.length() == 0)
                    coalesceExpression.append("COALESCE(\"").append(columnName).append("\"");
                else
                    coalesceExpression.append(", \"").append(columnName).append("\"");
            } else if (argument instanceof FunctionCall) {
                FunctionCall functionArgument = (FunctionCall) argument;
                if (coalesceExpression.length() == 0)
                    coalesceExpression.append("COALESCE(").append(this.functionToSql(functionArgument, false));
                else
                    coalesceExpression.append(", ").append(this.functionToSql(functionArgument, false));
            } else if (argument instanceof Literal) {
                Literal literalValue = (Literal) argument;
                if (coalesceExpression.length() == 0)
                    coalesceExpression.append("COALESCE(").append(this.toOperandSql(literalValue));
                else
                    coalesceExpression.append(", ").append(this.toOperandSql(literalValue));
            }
        }

        if (coalesceExpression.length() > 0)
            coalesceExpression.append(") AS ").append("\"").append(alias).append("\"");

        return coalesceExpression.toString();
    }

    /**
     * A null value becomes an empty quoted string; embedded quotes are doubled, so O'Brien becomes
     * 'O''Brien'.
     */
    private static String quoteLiteral(String value) {
        String text = value == null ? "" : value;
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Accepts only the aggregate, COALESCE, CASE and MEDIAN names listed here; every caller
     * rejects a function with "Function type is not supported." when this returns false.
     */
    private boolean isSupportedFunction(String functionName) {
        if (Strings.equals(functionName, "COUNT"))
            return true;
        if (Strings.equals(functionName, "MAX"))
            return true;
        if (Strings.equals(functionName, "MIN"))
            return true;
        if (Strings.equals(functionName, "SUM"))
            return true;
        if (Strings.equals(functionName, "AVG"))
            return true;
        if (Strings.equals(functionName, "COALESCE"))
            return true;
        if (Strings.equals(functionName, "CASE"))
            return true;
        if (Strings.equals(functionName, "MEDIAN"))
            return true;

        return false;
    }

    /**
     * Marker error type: attached as a handler by checkTableAlias and looked for by toAliasedSql
     * to decide whether a CASE translation error must propagate.
     */
    public static class SkipUnsupportedError extends TranslationException {
    }

}

/*
 * Turns parsed SQL query pieces into SAQL text fragments: WHERE filters, HAVING predicates, select
 * aggregates, CASE and COALESCE projections, and ORDER BY and GROUP BY lists. The translator keeps
 * state. Filter, select and ordering calls register column and function aliases in shared lookup
 * tables, set flags such as usesCase, dimensionOnlyGrouping and filterApplied, and collect
 * predicates they cannot render into residualExpressions. buildOrderBy and buildGroupBy read the
 * aliases and flags that earlier calls recorded, so select and filter translation run before them.
 * Unsupported constructs raise a ConnectorException with code 393220.
 */
package VelroRia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One instance holds the alias tables and flags for one query; nothing in this class clears them,
 * so reusing an instance carries earlier aliases, residuals and flags forward.
 */
public class SaqlQueryTranslator extends SqlVisitorBase  {
	/**
	 * Translates a SQL query to a SAQL one. 
	 */
	private TableMetadata tableMetadata=null;
	
	//when set, ordering and grouping are left to the client to account for NULLs
	private boolean nullsHandledByClient=true;
	//used to make sure generated sql references aliases
	private Hashtable<String, String> lowerNameToAlias=null, lowerAliasToName=null, nameToAlias=null, havingAliases=null;
	//operator used per field in filters
	private Hashtable<String, String> columnOperators=null;
	
	/**
	 * Predicates that could not be rendered as SAQL; translateFilter adds failed comparisons and
	 * projection items here instead of emitting text, and the list only grows.
	 */
	private final ArrayList<Expression> residualExpressions=new ArrayList<Expression>();
	/**
	 * Query being translated; when null, bindComparison skips table-alias checks, but
	 * appendStartsWith reads its GROUP BY items without a null check.
	 */
	private ConnectionBase queryModel=null;
	/**
	 * dimensionOnlyGrouping turns false once registerAlias meets a non-dimension column and then
	 * makes buildGroupBy throw; usesCase lifts the date-filter ban in appendComparison;
	 * inSelectContext, once set by translateSelectExpression, skips the string-type check in
	 * formatValue for later simple comparisons.
	 */
	private boolean dimensionOnlyGrouping=true, filterApplied=false, usesCoalesce=false, usesCase=false, inSelectContext=false;
	
	//columns referenced by aggregate projections
	private final ArrayList<String> selectedColumns=new ArrayList<String>();
	
	/**
	 * functionProjection is set when translateSelectExpression reaches a single-argument
	 * aggregate; clientGroupingAllowed lets buildGroupBy accept group keys that are not null-safe.
	 */
	private boolean functionProjection, clientGroupingAllowed;

    /**
     * Returns the live list, so callers see columns added by later select translations.
     */
    public ArrayList<String> getSelectedColumns() {
    	return this.selectedColumns;
    }
    /**
     * The lazy getters are the only place these maps are created; code reading the fields directly
     * must handle null.
     */
    public Hashtable<String, String> getLowerAliasToName() {
		if (this.lowerAliasToName==null){this.lowerAliasToName=new Hashtable<String, String>();}
		return this.lowerAliasToName;
	}
    
    public Hashtable<String, String> getNameToAlias() {
		if (this.nameToAlias==null){this.nameToAlias=new Hashtable<String, String>();}
		return this.nameToAlias;
	}

    public Hashtable<String, String> getLowerNameToAlias() {
		if (this.lowerNameToAlias==null){this.lowerNameToAlias=new Hashtable<String, String>();}
		return this.lowerNameToAlias;
	}
    
    public Hashtable<String, String> getHavingAliases() {
		if (this.havingAliases==null){this.havingAliases=new Hashtable<String, String>();}
		return this.havingAliases;
	}
    
    public Hashtable<String, String> getColumnOperators() {
		if (this.columnOperators==null){this.columnOperators=new Hashtable<String, String>();}
		return this.columnOperators;
	}
    
    /**
     * Set by starts_with filters, expr comparisons and IS / IS NOT operators.
     */
    public boolean isFilterApplied() {
		return this.filterApplied;
	}
	public boolean isDimensionOnlyGrouping() {
		return this.dimensionOnlyGrouping;
	}
	public void setDimensionOnlyGrouping(boolean dimensionOnlyGrouping) {
		this.dimensionOnlyGrouping = dimensionOnlyGrouping;
	}
	public TableMetadata getTableMetadata() {
		return this.tableMetadata;
	}
	public ArrayList<Expression> getResidualExpressions() {
		return this.residualExpressions;
	}
	public void setTableMetadata(TableMetadata tableMetadata) {
		this.tableMetadata = tableMetadata;
	}
	/**
	 * Defaults to true, which makes buildOrderBy reject every order item, and buildGroupBy reject
	 * keys that are not null-safe, whenever server-side checking is requested.
	 */
	public void setNullsHandledByClient(boolean nullsHandledByClient) {
		this.nullsHandledByClient = nullsHandledByClient;
	}
	/**
	 * Throws ClassCastException if the object is not a ConnectionBase.
	 */
	public void setQueryModel(Connection3 queryObject) {
		this.queryModel = (ConnectionBase)queryObject;
	}
	/**
	 * Translates a filter expression.
	 */
	public boolean translateFilter(Expression expression, StringBuilder querying, boolean havingContext, boolean subQuery) throws ConnectorException  {
		// Both sides render into separate buffers and are joined with && or ||; if either side
		// produced no text the separator is dropped, so a single surviving side is emitted alone.
		// The result is true only when both sides rendered, so an OR whose left side failed
		// reports false.
		if (expression instanceof LogicalExpression) {
			LogicalExpression logical=(LogicalExpression)expression;
			LogicalOperator op=logical.getOperator();
			String operator="";
			StringBuilder left=new StringBuilder(), right=new StringBuilder(), texpr=new StringBuilder();
			boolean leftResult=false, rightResult=false;			
			leftResult=translateFilter(logical.getLeft(), left, havingContext, subQuery);
			if (op==LogicalOperator.And || (leftResult && op==LogicalOperator.Or)){//skip right expression eval, if OR and left is false
				rightResult = translateFilter(logical.getRight(), right, havingContext, subQuery);
			}
			if (op==LogicalOperator.And){operator="&&";}
			if (op==LogicalOperator.Or){operator="||";}
			String separator=left.length()==0||right.length()==0?"":" "+operator+" ";
			texpr.append(left).append(separator).append(right);
			querying.append(texpr);		
			return (leftResult && rightResult);
		}else if (expression instanceof ProjectionItem) {
			ProjectionItem item=(ProjectionItem)expression;
			if (item.getExpression() instanceof AliasExpression){
				residualExpressions.add(((AliasExpression)item.getExpression()).getAliasedExpression());//alias is not bindable
			}else{
				residualExpressions.add(expression);//projection item is not bindable
			}
		}else if (expression instanceof ComparisonExpression) {
			try {
				if (havingContext) {
					this.appendHavingFunction((ComparisonExpression)expression, querying);
				} else {
					this.appendComparison((ComparisonExpression)expression, querying, subQuery);
				}
				return true;
			}catch (ConnectorException exc) {
				residualExpressions.add(expression);
				if (ErrorWrapper.findCause(exc, IgnoredFilterError.class, IgnoredFilterError.class, false)!=null){throw exc;}
			}
		}
		return false;
	}
	
	/**
	 * The operator goes through reverse() when the literal is on the left, because bindComparison
	 * always binds the column into leftContext whichever side it came from.
	 */
	private void appendComparison(ComparisonExpression expression, StringBuilder querying, boolean subQuery) throws ConnectorException {
		ComparisonOperator comparerOp=expression.getOperator();		
		FilterContext leftContext = new FilterContext(), rightContext = new FilterContext();
		String op=this.toOperatorSymbol(expression.getLeft() instanceof Literal ? comparerOp.reverse() : comparerOp);
		StringBuilder expressionName=new StringBuilder();	
		boolean isBinded=bindComparison(expression, leftContext, rightContext, this.tableMetadata, comparerOp, "", expressionName, subQuery);		
		if (isBinded){
			// Date and timestamp columns are filtered only after this instance has translated a
			// CASE expression; otherwise the filter is refused.
			if (!((leftContext.getColumn().getSqlType()==Types.DATE || leftContext.getColumn().getSqlType()==Types.TIMESTAMP)) || this.usesCase){
				appendSimpleComparison(querying, leftContext, rightContext, op, expressionName);				 				
			}else{ //date filters are only supported alongside case expressions
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.", new Object[0]);
			}
		}else{
			// Comparisons that did not bind are accepted only in the form expr(...) <op> value,
			// rendered by appendExpressionComparison.
			if (expression.getLeft() instanceof FunctionCall){
				if (Strings.isEqual(((FunctionCall)expression.getLeft()).getName(), "expr")){					
					appendExpressionComparison(querying, expression, op);
					return;
				}
			}
			
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Comparison type not supported.", new Object[0]);
		}
	}
	/**
	 * Binds the column into leftTarget and the value into rightTarget for four shapes: column vs
	 * literal, column vs parameter, literal vs column, and function(column) vs literal, where the
	 * aggregate text goes into expressionName. Other shapes bind nothing. The result is true only
	 * when both targets have a kind other than UNKNOWN.
	 */
	private boolean bindComparison(ComparisonExpression expression, ValueTarget leftTarget, ValueTarget rightTarget, TableMetadata ctype, ComparisonOperator comparerOp, String nestedColumn, StringBuilder expressionName, boolean subQuery) throws ConnectorException {
		if (expression.getLeft() instanceof ColumnReference && expression.getRight() instanceof Literal){//column=value
			ColumnReference col=(ColumnReference)expression.getLeft();
			if (this.queryModel!=null){checkColumnAlias(col, subQuery);}
			ConfigParser.bindColumn((ColumnReference)expression.getLeft(), leftTarget, ctype, nestedColumn);
			ConfigParser.bindLiteral((Literal)expression.getRight(), rightTarget);
		}else if (expression.getLeft() instanceof ColumnReference && expression.getRight() instanceof ParameterValue){//column=param
			ColumnReference col=(ColumnReference)expression.getLeft();
			if (this.queryModel!=null){checkColumnAlias(col, subQuery);}
			ConfigParser.bindColumn((ColumnReference)expression.getLeft(), leftTarget, ctype, nestedColumn);
			ConfigParser.bindParameter((ParameterValue)expression.getRight(), rightTarget);
		}else if (expression.getRight() instanceof ColumnReference && expression.getLeft() instanceof Literal){//value=column
			ColumnReference col=(ColumnReference)expression.getRight();
			if (this.queryModel!=null){checkColumnAlias(col, subQuery);}
			ConfigParser.bindColumn((ColumnReference)expression.getRight(), leftTarget, ctype, nestedColumn);
			ConfigParser.bindLiteral((Literal)expression.getLeft(), rightTarget);
			ConfigParser.bindOperator(comparerOp);
		}else if (expression.getLeft() instanceof FunctionCall && expression.getRight() instanceof Literal){//function(column)=value
			String expr=this.toAggregateSql((CallableExpression)expression.getLeft(),subQuery);
			expressionName.append(expr);
			// The first function argument is cast to ColumnReference, so a non-column argument
			// throws ClassCastException here.
			ColumnReference col=(ColumnReference)((FunctionCall)expression.getLeft()).getArguments().get(0);
			if (col!=null){
				ConfigParser.bindColumn(col, leftTarget, ctype, nestedColumn);
			}
			ConfigParser.bindLiteral((Literal)expression.getRight(), rightTarget);
			ConfigParser.bindOperator(comparerOp);
		}
		return (leftTarget.getKind() != ConfigParser.BindingKind.UNKNOWN &&
				rightTarget.getKind() != ConfigParser.BindingKind.UNKNOWN);
	}	
	/**
	 * Outside subqueries, a column whose descriptor names a table alias other than the source
	 * table's alias is rejected with an exception marked by IgnoredFilterError, which
	 * translateFilter rethrows rather than keeping as residual; columns without a descriptor pass.
	 */
	private void checkColumnAlias(ColumnReference col, boolean subQuery) throws ConnectorException {
		FieldDescriptor descriptor = col.getDescriptor();
		if (descriptor != null && !subQuery) {
			if (!Strings.isEqual(descriptor.getTableAlias(), queryModel.getTableInfo(queryModel.getSourceId()).getAlias())) {
				ErrorDetails details = new ErrorDetails.ErrorDetailsBuilder().
						category(ErrorCategory.SQL).
						message("Invalid table alias for column " + col.getName()).
						code(393220).
						build();
				WrappedException exc = new WrappedException(details);
				throw exc.ignoreWith(new IgnoredFilterError());
			}
		}
	}
	/**
	 * Example: expr('+', amount, 3) > 7 renders as (<quoted amount>+3) > 7, and the right side
	 * goes through toSqlText, so a string literal is double-quoted; filterApplied is set only on
	 * success.
	 */
	private void appendExpressionComparison(StringBuilder querying, ComparisonExpression comparisonExpr, String op) throws ConnectorException {
		//expr(expr, +, 3)>7
		StringBuilder binaryText=new StringBuilder();
		if (!this.appendBinaryOperation(binaryText, (FunctionCall)comparisonExpr.getLeft(), true)){throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Comparison type not supported.", new Object[0]);}
		String arguments = this.toSqlText(comparisonExpr.getRight(), true);						
		querying.append(binaryText.toString())
		.append(" ").append(op).append(" ")
		.append(arguments);
		filterApplied = true;
	}
	//translates simple predicates. For non simple ones does basic translation
	private void appendSimpleComparison(StringBuilder querying, FilterContext leftContext, FilterContext rightContext, String op, StringBuilder expressionName) throws ConnectorException {
		String expression=expressionName.toString();
		String name = leftContext.getColumn().getName();
		
		String alias = this.getNameToAlias().get(name.toLowerCase());
		String cname = leftContext.getColumn().getAttribute("other:saqlColumnName");
		name = Strings.isBlank(expression)?name:expression;
		name=Strings.isBlank(alias)||Strings.isEqual(name, alias)?Strings.isBlank(cname)?name:cname:alias;
		// A blank raw value on a non-NULL binding means a value list; it is rendered through
		// appendInList when values exist, and nothing is appended otherwise.
		if (Strings.isBlank(rightContext.rawValue) && rightContext.getKind() != ConfigParser.BindingKind.NULL){
			if (rightContext.values!=null){//in statement
				this.appendInList(querying, leftContext, rightContext, op, name);				
			}
		}else{
			if (Strings.isEqual(op, "like")) {
				this.appendStartsWith(querying, leftContext, rightContext, name);
			}else{
				// A name with no registered alias falls back to saqlColumnName before the operator
				// is recorded; aggregate text is written unquoted and plain column names quoted.
				if (!this.getNameToAlias().containsKey(name.toLowerCase()) && !Strings.isBlank(cname)){name=cname;}
				this.getColumnOperators().put(name, op);
				if (!Strings.isBlank(expression)){
					querying.append(name).append(" ").append(op).append(" ")
					.append(this.formatValue(leftContext, rightContext, rightContext.getValue(), inSelectContext));
				}else{
					querying.append(AbstractInsertCommand.quote(name)).append(" ").append(op).append(" ")
							.append(this.formatValue(leftContext, rightContext, rightContext.getValue(), inSelectContext));				
				}
			}
		} 
		
	}
	/**
	 * LIKE maps only to starts_with(name, prefix). The pattern must pass isSimplePrefixLike, the
	 * query must have no GROUP BY items, and the value must match "*%". The % is stripped before
	 * formatting, so Ab% on a string column becomes starts_with(<quoted name>, "Ab"). A column
	 * with no alias is registered first and the registered name is used. Anything else throws.
	 */
	private void appendStartsWith(StringBuilder querying, FilterContext leftContext, FilterContext rightContext, String name) throws ConnectorException {
		boolean isSimpleLike=this.isSimplePrefixLike(rightContext.getValue())&&queryModel.getGroupByItems().size()==0;
		String value=this.formatValue(leftContext, rightContext, Strings.replace(rightContext.getValue(), "%", ""), false), nullifier="";
		if ((WildcardMatcher.matches(rightContext.getValue(), "*%")) && isSimpleLike){
			String op="starts_with";
			if (!this.getNameToAlias().containsKey(name.toLowerCase())){
				name=registerAlias(name);
			}
			querying.append(op).append("(")
			.append(AbstractInsertCommand.quote(name)).append(",")
			.append(value)
			.append(")");
			filterApplied = true;
		}else{
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.", new Object[0]);
		}
	}
	/**
	 * Throws for values matching %*% or *%* unless they start or end with %. In the counting loop,
	 * a '_' returns false, and so does a second % seen before the last character. After the loop,
	 * zero or more than one % throws. Examples: ab% counts one % and returns true, a_b% returns
	 * false at the '_', and ab throws.
	 */
	private boolean isSimplePrefixLike(String value) throws ConnectorException {
		if (WildcardMatcher.matches(value, "%*%") || (WildcardMatcher.matches(value, "*%*")&& !(value.startsWith("%")||value.endsWith("%")))){
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.", new Object[0]);
		}
		int count=0;
		final char ch='%', ignoreChar='_';
		for (int i = 0; i < value.length(); i++) {
			if (count>1){return false;}
			if (value.charAt(i)==ignoreChar){ return false;}
			if (value.charAt(i)==ch){ count++;}
		}
		if (count>1||count==0){
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.", new Object[0]);
		}
		return true;
	}
	/**
	 * Makes a unique alias for name. While the candidate is a HAVING key or a known alias, a
	 * counter is appended, and the suffixes accumulate: Amount, then Amount1, then Amount12. The
	 * result is stored in all three maps. If the original column is not marked as a dimension,
	 * dimension-only grouping is switched off. The original name must be a tableMetadata column,
	 * since its attributes are read.
	 */
	public String registerAlias(String name) throws ConnectorException {
		String alias = name;
		int i = 0;
		while (this.getHavingAliases().containsKey(name) || this.getLowerAliasToName().containsKey(name.toLowerCase())){
			i++;
			name = name + i;
		}
		this.getHavingAliases().put(alias, name);
		this.getLowerAliasToName().put(name.toLowerCase(), alias);
		this.getNameToAlias().put(alias.toLowerCase(), name);
		ColumnDef cdef = this.tableMetadata.getColumn(alias);
		if (!Strings.toBoolean(cdef.getAttribute("other:colIsDimension"), false)){setDimensionOnlyGrouping(false);}
		return name;
	}
	/**
	 * Only in and not in are rendered, as <quoted name> in [v1, v2]; each value goes through
	 * formatValue with select context off, so string values a and b give in ["a", "b"]. Other
	 * operators append nothing.
	 */
	private void appendInList(StringBuilder querying, FilterContext leftContext, FilterContext rightContext, String op, String name) throws ConnectorException {
		if (Strings.isBlank(op) || !(op.equals("in") || op.equals("not in"))){return;}
		StringBuilder valueList=new StringBuilder();
		for (int i = 0; i < rightContext.values.size(); i++) {
			valueList.append(this.formatValue(leftContext, rightContext, rightContext.values.get(i), false));
			valueList.append(i<rightContext.values.size()-1?", ":"");
		}
		querying.append(AbstractInsertCommand.quote(name)).append(" ").append(op).append(" ")
		.append("[").append(valueList).append("]");
	}
	
	/**
	 * The left side must be a supported aggregate with exactly one argument, cast to
	 * ColumnReference; count is accepted only over *. An alias already in nameToAlias for the same
	 * function text is reused. Otherwise the function name itself, with a growing counter until
	 * unused, is recorded in havingAliases under that text. Example: sum over Amount with no alias
	 * gives sum > 100, or sum1 > 100 if sum is taken.
	 */
	private void appendHavingFunction(ComparisonExpression expression, StringBuilder querying) throws ConnectorException {
		//registers and reuses the same alias
		Expression left = expression.getLeft();
		if (left instanceof FunctionCall){
			String fname=((FunctionCall)left).getName();
			if (!this.isSupportedFunction(fname.toLowerCase())){throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);}
			String functionName = "", arg = "";
			boolean isCount = false;
			String op=this.toOperatorSymbol(expression.getOperator());
			if (((FunctionCall)left).getArguments().size()!=1){throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);}
			arg=((ColumnReference)((FunctionCall)left).getArguments().get(0)).getName();
			if (Strings.isEqual(fname, "count")){
				isCount=true;
				if (!Strings.isEqual(arg, "*")){
					throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);
				}
				// count is looked up under count() and lowercased; other functions use the
				// lowercased name plus the quoted SAQL column, the same text toAggregateSql
				// produces, so select aliases can be reused.
				functionName=this.getNameToAlias().get("count()");
				functionName=Strings.isBlank(functionName)?"":functionName.toLowerCase();
			}else{
				arg=resolveSaqlName(arg);
				functionName=this.getNameToAlias().get(fname.toLowerCase()+"("+AbstractInsertCommand.quote(arg)+")");
			}
			if (Strings.isBlank(functionName)){
				int i = 0;
				functionName = fname;
				while (this.getHavingAliases().containsKey(functionName) || this.getLowerAliasToName().containsKey(functionName.toLowerCase())){
					i++;
					functionName = functionName + i;
				}
				this.getHavingAliases().put(fname.toLowerCase()+"("+(isCount?"":AbstractInsertCommand.quote(arg)) +")", functionName);
			}
			querying.append(functionName).append(" ").append(op).append(" ")
				.append(this.toSqlText((Literal)expression.getRight(), true));
		}else{
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "HAVING is supported only for aggregate functions.", new Object[0]);
		}
	}
	/**
	 * Formats a bound value for its column. metadataType comes from the column attribute or, when
	 * blank, from OLAPType, where DimensionAttribute counts as string and Measure as double. A
	 * string column whose SQL type name differs from metadataType is refused outside select
	 * context. NULL bindings become null, string and boolean values are double-quoted, and other
	 * values pass unchanged.
	 */
	private String formatValue(FilterContext leftContext, FilterContext rightContext, String value, Boolean inSelectContext) throws ConnectorException {
	
		int sqlType=leftContext.getColumn().getSqlType();
		String typeName=SqlTypeNames.getTypeName(sqlType);
		String metadataType=leftContext.getColumn().getAttribute("other:metadataType"), olapType="";
		boolean isString=Strings.isEqual(metadataType, "string");
		if (Strings.isBlank(metadataType)){
			olapType=leftContext.getColumn().getAttribute("other:OLAPType");
			if (Strings.isEqual(olapType, "DimensionAttribute")){metadataType="string";isString=true;}
			else if (Strings.isEqual(olapType, "Measure")){metadataType="double";}
		}
		if (!Strings.isEqual(typeName, metadataType) && isString && !inSelectContext){
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "This filter is not supported.", new Object[0]);
		}
		if (rightContext.kind==ConfigParser.BindingKind.NULL){
			value="null";
		}else if (isString||sqlType==Types.BOOLEAN){
			value=quoteString(value);
		}
		return value;

	}
	/**
	 * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
	 * again; a"b\c becomes "a\"b\\c".
	 */
	private String quoteString(String value) {		
		if (value.contains("\\")){
			value=Strings.replace(value,"\\","\\\\");
		}
		if (value.contains("\"")){
			value=Strings.replace(value,"\"","\\\"");
		}
		return "\""+value+"\"";
	}
	/**
	 * Builds the ORDER BY text. With nulls left to the client and checkServerSide set, the first
	 * order item throws. Columns resolve through the alias tables, then the catalogue name and its
	 * alias, and get an alias registered if none exists. Functions resolve by alias or by a select
	 * item with the same name and argument text. Items are joined with ", " and wrapped in
	 * parentheses when more than one was counted, e.g. ("a" asc, "b" desc).
	 */
	public String buildOrderBy(ConnectionBase queryObject, boolean checkServerSide) throws ConnectorException {
		StringBuilder order = new StringBuilder();
		int count=0;
		String name="";
		for (OrderItem orderItem : queryObject.getOrderItems()) {
			String ascDesc = orderItem.getDirection() == SortDirection.Asc ? "asc" : "desc";
			if (this.nullsHandledByClient && checkServerSide){				
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Orderby must be handled in client to account for NULLs.", new Object[0]);
			}
			if (orderItem.getExpression() instanceof ColumnReference){
				ColumnReference col=(ColumnReference)orderItem.getExpression();
				name="";
				String orderAlias=col.getAlias();
				if (!Strings.isBlank(this.getLowerAliasToName().get(orderAlias.toLowerCase()))){
					name=this.getLowerNameToAlias().get(orderAlias.toLowerCase());
				}
				if (Strings.isBlank(name)){
					name=this.tableMetadata.getColumn(col.getName()).getName();
					if (!Strings.isBlank(this.getNameToAlias().get(name.toLowerCase()))){
						name=this.getNameToAlias().get(name.toLowerCase());
					}
				}
				// Registering here can switch off dimension-only grouping for a non-dimension sort
				// column, which makes a later buildGroupBy throw.
				if (!this.getNameToAlias().containsKey(name.toLowerCase()) && !this.getLowerAliasToName().containsKey(name.toLowerCase())){
					this.registerAlias(name);
				}
				order.append(AbstractInsertCommand.quote(name)).append(" ").append(ascDesc).append(", ");
			}else if (orderItem.getExpression() instanceof FunctionCall){
				FunctionCall func=(FunctionCall)orderItem.getExpression();
				String orderAlias=func.getAlias(),fname=this.getLowerNameToAlias().get(Strings.normalizeKey(orderAlias));
				if (Strings.isBlank(fname)){
					for (CallableExpression selectItem : queryObject.getSelectItems()) {
						if (selectItem instanceof FunctionCall){
							FunctionCall tfc=(FunctionCall)selectItem;
							if (tfc.getArguments().toString().equals(func.getArguments().toString())&&Strings.isEqual(tfc.getName(), func.getName())){
								fname=tfc.getAlias();
								break;
							}
						}
					}
				}
				order.append(AbstractInsertCommand.quote(fname)).append(" ").append(ascDesc).append(", ");
			}else if (checkServerSide){
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Orderby statement is not supported.", new Object[0]);
			}	
			// The count includes items that rendered nothing because checkServerSide was off, so
			// the parentheses follow the item count rather than the rendered text.
			count++;
		}
		String res=AbstractInsertCommand.removeLastTwoChars(order.toString());
		return count>1?"("+res+")":res;
	}
	/**
	 * Builds GROUP BY keys. It throws at once if a non-dimension column was aliased earlier and
	 * returns an empty list when there are no group items. With nulls left to the client and
	 * server-side checking on, keys that are not null-safe are rejected unless client grouping is
	 * allowed. Literal and function keys become the constant key 'A', or their text as 'A' when
	 * asArray is set.
	 */
	public ArrayList<String> buildGroupBy(ConnectionBase queryObject, boolean checkServerSide, boolean asArray) throws ConnectorException {		
		ArrayList<String> groupBy = new ArrayList<String>();
		if (!this.dimensionOnlyGrouping) {
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "TableauCRM supports grouping only by columns that are dimensions.", new Object[0]);
		}
		if (queryObject.getGroupByItems() == null) {return groupBy;} 
		for (Expression groupItem : queryObject.getGroupByItems()) {
			if (this.nullsHandledByClient && checkServerSide && !this.clientGroupingAllowed && !this.isNullSafeGroupKey(groupItem)){				
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "GroupBy must be handled by client to account for NULLs.", new Object[0]);
			}
			if (groupItem instanceof ColumnReference) {
				ColumnReference col = (ColumnReference)groupItem;
				ColumnDef columnDef=null;
				try{
					columnDef=this.tableMetadata.getColumn(col.getName());
				}catch (Exception exc) {
					groupBy.add(AbstractInsertCommand.quote(col.getName()));
					continue;
				}
				
				// originalItem is the name registered for this alias; without one, only a
				// dimension column is accepted and its catalogue name is used.
				String alias=col.getAlias(), originalItem=(this.lowerAliasToName!=null)?this.lowerAliasToName.get(alias.toLowerCase()):"";					
				boolean isDimension = Strings.toBoolean(columnDef.getAttribute("other:colIsDimension"), false);
				if (Strings.isBlank(originalItem)){
					if (isDimension&&this.dimensionOnlyGrouping) {
						originalItem=columnDef.getName();
					}else{
						throw ErrorFactory.create(ErrorCategory.SQL, 393220, "TableauCRM supports grouping only by columns that are dimensions.", new Object[0]);
					}
				}
				String name=resolveColumnName(col);
				// The SAQL name from resolveColumnName takes precedence; originalItem is used only
				// when that name is blank.
				groupBy.add(AbstractInsertCommand.quote(Strings.isBlank(name)?originalItem:name));

			}else if (groupItem instanceof Literal) {
				if (asArray){
					groupBy.add(((Literal)groupItem).getText()+" as 'A'");
				}else{					
					groupBy.add("'A'");
				}
			}else if (groupItem instanceof FunctionCall) {
				String groupAgg=this.toAggregateSql((FunctionCall)groupItem, false);
				if (asArray){
					groupBy.add("("+groupAgg+")"+" as 'A'");					
				}else{
					groupBy.add("'A'");
				}
			}else{
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "TableauCRM supports grouping only by columns that are dimensions.", new Object[0]);
			}
		}
		return groupBy;
	}
	public boolean isMedianFunction(CallableExpression expression) {
		if (expression instanceof FunctionCall){
			if (Strings.isEqual(((FunctionCall)expression).getFunctionName(), "median")){return true;}
		}
		return false;
	}
	/**
	 * A key is null-safe only when it is an EmptyExpression, a Literal, or an expr call whose
	 * arguments are all literals; column references and other functions are not.
	 */
	public boolean isNullSafeGroupKey(Expression groupItem) {
		if (groupItem instanceof EmptyExpression) {
			return true;
		}

		if (groupItem instanceof FunctionCall) {
			FunctionCall functionCall = (FunctionCall)groupItem;
			if (Strings.isEqual(functionCall.getFunctionName(), "expr")) {
				for (Expression arg : functionCall.getArguments()) {
					if (!(arg instanceof Literal)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}

		return groupItem instanceof Literal;
	}
	/**
	 * Reads expr(op, left, right). Argument 0's raw value is the operator, and arguments 1 and 2
	 * are rendered with toSqlText into (left op right) with no spaces, e.g. (<quoted amount>+3).
	 * Returns false when the left side renders empty or any step throws; the closing parenthesis
	 * is appended only on success.
	 */
	public boolean appendBinaryOperation(StringBuilder querying, FunctionCall function, boolean subQuery) {
		String op=function.getArguments().get(0).getValueHolder().getRawValue().toString();
		try {
			String left=this.toSqlText(function.getArguments().get(1), subQuery);
			if (left.length()==0){return false;}
			String right=this.toSqlText(function.getArguments().get(2), subQuery);					
			querying.append("(").append(left);
			querying.append(op);
			querying.append(right);
		}catch (Exception exc) {return false;}
		querying.append(")");
		return true;
	}
	/**
	 * Renders an operand. Columns are quoted, and in subqueries replaced by their alias,
	 * registering one if needed. String literals are double-quoted, NULL becomes null, and other
	 * literals keep their text. expr calls become binary operations and other calls become
	 * aggregates. Any other expression type gives an empty string.
	 */
	private String toSqlText(Expression expr, boolean subQuery) throws ConnectorException  {
		String value="";
		if (expr instanceof ColumnReference) {
			ColumnReference col=(ColumnReference)expr;
			String originalItem=col.getName();
			if (subQuery){
				String alias=this.getNameToAlias().get(originalItem.toLowerCase());
				originalItem=Strings.isBlank(alias)?this.registerAlias(col.getName()):alias;
			}
			value = AbstractInsertCommand.quote(originalItem);
		}else if (expr instanceof Literal) {
			Literal lit=(Literal)expr;
			if (lit.getValueHolder().getType()==LiteralType.STRING){
				value=this.quoteString(String.valueOf(lit.getValueHolder().getRawValue()));
			}else if (lit.getValueHolder().getType()==LiteralType.NULL){
				value="null";
			}else{
				value=lit.getText();				
			}
		}else if (expr instanceof FunctionCall){// function(field)
			if (Strings.isEqual(((FunctionCall)expr).getName(), "expr")){
				StringBuilder exprText=new StringBuilder();
				this.appendBinaryOperation(exprText, (FunctionCall)expr, subQuery);
				value=exprText.toString();
			}else{			
				value = this.toAggregateSql((CallableExpression)expr, false);
			}
		}
		return value;
	}
	/**
	 * For expr every argument must be a literal. The first text is held as the operator and
	 * written after the second, and the rest follow, so texts +, 2 and 3 give 2+3. Other functions
	 * must be supported: case delegates to buildCaseExpression, count must be over * and renders
	 * count(), and the rest render as name(<quoted SAQL column>).
	 */
	private String toAggregateSql(CallableExpression function, boolean subQuery) throws ConnectorException {
		String functionName = function.getName(), name="";
		if (Strings.isEqual(functionName, "expr")){
			StringBuilder exprFunction=new StringBuilder(), op=new StringBuilder();
			for (Expression arg : ((FunctionCall)function).getArguments()) {
				if (!(arg instanceof Literal)){throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Expression not supported in GROUP BY", new Object[0]);}				
				String nextOp = ((Literal)arg).getText();
				if (op!=null && op.length()==0){
					op.append(nextOp);
					continue;
				}
				if (exprFunction.length()==0){
					exprFunction.append(nextOp).append(op);
				}else{
					exprFunction.append(nextOp);
				}
			}
			return exprFunction.toString();
		}
		if (!isSupportedFunction (functionName.toLowerCase())) {
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);
		}
		if (Strings.isEqual(functionName,"case")){return buildCaseExpression((FunctionCall)function, null, subQuery);}
		name = ((ColumnReference)((FunctionCall)function).getArguments().get(0)).getName();	
		if (Strings.isEqual(functionName, "count")){
			if (!Strings.isEqual(name, "*")){
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);
			}
		}else{
			name=resolveSaqlName(name);
		}
		functionName=Strings.isEqual(functionName, "count")?functionName.toLowerCase()+"()":functionName.toLowerCase()+"("+AbstractInsertCommand.quote(name)+")";
		return functionName;
	}
	/**
	 * Any operator outside this mapping throws; IS and IS NOT also mark filterApplied.
	 */
	private String toOperatorSymbol(ComparisonOperator op) throws ConnectorException {
		String operator="";
		switch (op) {
			case EQUAL:
				operator = "==";
				break;
			case NOT_EQUAL:
				operator = "!=";
				break;
			case SMALLER:
				operator = "<";
				break;
			case SMALLER_EQUAL:
				operator = "<=";
				break;
			case BIGGER:
				operator = ">";
				break;
			case BIGGER_EQUAL:
				operator = ">=";
				break;
			case IN:
				operator = "in";
				break;
			case NOT_IN:
				operator = "not in";
				break;
			case IS:
				operator = "is";
				filterApplied=true;
				break;
			case IS_NOT:
				operator = "is not";
				filterApplied=true;
				break;
			case LIKE:
				operator = "like";
				break;
			default:
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Comparison type not supported.", new Object[0]);		
		}
		return operator;
	}
	/**
	 * Renders one select aggregate and sets inSelectContext; the expression is cast to
	 * FunctionCall. expr yields an empty string. coalesce and case are delegated, and CASE errors
	 * are swallowed into an empty string unless they carry IgnoredFilterError or flatening is set.
	 * A function over a CASE renders fn(case ...) as alias, and other nested functions throw. For
	 * a column, count needs *, and other names resolve to SAQL names; when that name equals the
	 * alias, the name serves as alias.
	 */
	public String translateSelectExpression(CallableExpression expression, String alias, Boolean flatening)throws ConnectorException {
		String selectExpression = "", function = "", name = "";
		inSelectContext = true;
		FunctionCall fcall = ((FunctionCall)expression);
		function = expression.getName();
		if (Strings.isEqual(function, "expr")){return "";}
		if (!isSupportedFunction(function.toLowerCase())){throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);}
		if (Strings.isEqual(function, "coalesce")){return buildCoalesce(fcall, alias);}
		if (Strings.isEqual(function, "case")){String caseExpr="";try{caseExpr=buildCaseExpression((FunctionCall)expression, alias, flatening);}catch (ConnectorException exc) {
			if (ErrorWrapper.findCause(exc, IgnoredFilterError.class, IgnoredFilterError.class, false)!=null  || flatening){throw ErrorWrapper.wrap(exc);}
		} return caseExpr;}
		Expression arg=fcall.getArguments().get(0);
		this.functionProjection = true;
		if (arg instanceof FunctionCall){
			if (Strings.isEqual(((FunctionCall)arg).getName(), "case")){return function.toLowerCase()+"("+buildCaseExpression((FunctionCall)arg, null, flatening)+") as "+AbstractInsertCommand.quote(expression.getAlias());}
			throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);
		}
		name=((ColumnReference)arg).getName();
		if (Strings.isEqual(function, "count")){
			if (!Strings.isEqual(name, "*")){
				throw ErrorFactory.create(ErrorCategory.SQL, 393220, "Function type is not supported.", new Object[0]);
			}
		}else{
			name=resolveSaqlName(name);
		}
		// count(*) adds nothing here, so selectedColumns lists only real columns read by
		// aggregates.
		if (!Strings.isEqual("*", name)){this.selectedColumns.add(AbstractInsertCommand.quote(name));}
		selectExpression = Strings.isEqual(function, "count")?
				function.toLowerCase()+"()" + " as "+AbstractInsertCommand.quote(alias):
					!Strings.isEqual(name, alias)?
							function.toLowerCase()+"("+AbstractInsertCommand.quote(name)+")" + " as "+AbstractInsertCommand.quote(alias):
								function.toLowerCase()+"("+AbstractInsertCommand.quote(name)+")" + " as "+AbstractInsertCommand.quote(name);		
		return selectExpression;
	}
	private String resolveColumnName(ColumnReference col) throws ConnectorException {
		return resolveSaqlName(col.getName()); 
	}
	/**
	 * Names unknown to the catalogue pass through unchanged; known ones use the saqlColumnName
	 * attribute, falling back to getFieldName.
	 */
	private String resolveSaqlName(String n) throws ConnectorException  {
		String name=n;
		if (tableMetadata.hasColumn(name)){
			name=tableMetadata.getColumn(name).getAttribute("other:saqlColumnName");
			if (Strings.isBlank(name)){
				name=tableMetadata.getFieldName(n);
			}
		}
		return name;
	}
	/**
	 * Renders a case expression, aliased when an alias is given.
	 */
	private String buildCaseExpression(FunctionCall expr, String alias, boolean flatening) throws ConnectorException {
		this.usesCase = true;
		Boolean isCondition = false;
		String State = "";
		StringBuilder caseExpr = new StringBuilder();
		ExpressionList args=expr.getArguments();
		for (int i = 0; i < args.size(); i++) {
			Expression arg=args.get(i);
			if (arg==null) {isCondition = true;	continue;}
			if (!isCondition) {
				if (arg instanceof ColumnReference) {caseExpr.append("(case '").append(resolveColumnName((ColumnReference)arg) ).append("'");}
				else if (arg instanceof Literal) {
					Literal val = (Literal)arg;
					if (i==args.size()-1){caseExpr.append(" else ").append(this.toSqlText(val, false));}
					else if (Strings.isBlank(State)){caseExpr.append(" when ").append(this.toSqlText(val, false));State = "when";}
					else if (Strings.isEqual(State, "when")){caseExpr.append(" then ").append(this.toSqlText(val, false));State = "then";}
					else if (Strings.isEqual(State, "then")){caseExpr.append(" when ").append(this.toSqlText(val, false));State = "when";}
				}
			} else {
				// The boolean result of translateFilter is not checked here; predicates it cannot
				// render are added to residualExpressions, and an IgnoredFilterError propagates
				// out of this method.
				if (arg instanceof BooleanExpression) {//predicates
					BooleanExpression condition = (BooleanExpression)arg;
					StringBuilder triggering=new StringBuilder();
					this.translateFilter(condition, triggering, false, flatening);
					if (caseExpr.length()==0){caseExpr.append("(case when ").append(triggering.toString());}
					else{caseExpr.append(" when ").append(triggering);}
				}else if (arg instanceof Literal) {
					Literal val = (Literal)arg;
					// With exactly three arguments (null, predicate, value) the value is always
					// then, so no else is written; e.g. [null, a > 1, 5] gives (case when
					// <rendered a > 1> then 5 end).
					if (i<args.size()-1 || args.size() == 3){
						caseExpr.append(" then ").append(this.toSqlText(val, false));
					}else{
						caseExpr.append(" else ").append(this.toSqlText(val, false));
					}
				}else if (arg instanceof FunctionCall) {
					String aggregate = this.toAggregateSql((CallableExpression)arg, false);
					if (i<args.size()-1 || args.size() == 3){
						caseExpr.append(" then ").append(aggregate);
					}else{
						caseExpr.append(" else ").append(aggregate);
					}
				}else if (arg instanceof ColumnReference) {
					ColumnReference val = (ColumnReference)arg;
					if (i<args.size()-1 || args.size() == 3){
						caseExpr.append(" then ").append("'").append(resolveColumnName(val)).append("'");
					}else{
						caseExpr.append(" else ").append("'").append(resolveColumnName(val)).append("'");
					}
				}
			}
		}
		// end) and the alias are added only when something was rendered, so an argument list that
		// renders nothing returns an empty string.
		if (caseExpr.length()>0){
			if (Strings.isBlank(alias)) {
				caseExpr.append(" end)");
			} else {
				caseExpr.append(" end) as ").append(AbstractInsertCommand.quote(alias));
			}
		}
		return caseExpr.toString();
	}
	/**
	 * Renders coalesce(a, b, ...) as <alias>: columns as single-quoted SAQL names, functions as
	 * aggregates, literals through toSqlText; other argument types are skipped. Sets usesCoalesce,
	 * which needsForeach reads.
	 */
	private String buildCoalesce(FunctionCall expr, String alias) throws ConnectorException  {
		this.usesCoalesce = true;
		StringBuilder coalesceExpr = new StringBuilder();
		for (Expression arg: expr.getArguments()) {
			if (arg instanceof ColumnReference) {
				ColumnReference col = (ColumnReference)arg;
				if (coalesceExpr.length() == 0){coalesceExpr.append("coalesce('").append(resolveColumnName(col)).append("'");}
				else{coalesceExpr.append(", '").append(resolveColumnName(col)).append("'");}
			}else if (arg instanceof FunctionCall) {
				FunctionCall func = (FunctionCall)arg;
				if (coalesceExpr.length() == 0){coalesceExpr.append("coalesce(").append(this.toAggregateSql(func, false));}
				else{ coalesceExpr.append(", ").append(this.toAggregateSql(func, false));}
			}else if (arg instanceof Literal) {
				Literal val= (Literal)arg;
				if (coalesceExpr.length() == 0){ coalesceExpr.append("coalesce(").append(this.toSqlText(val, false));}
				else{ coalesceExpr.append(", ").append(this.toSqlText(val, false));}
			}
		}
		if (coalesceExpr.length()>0){coalesceExpr.append(") as ").append(AbstractInsertCommand.quote(alias));}
		return coalesceExpr.toString();
	}
	/**
	 * Callers lowercase the name before asking, except translateSelectExpression's own checks for
	 * coalesce, case and count, which compare the name as given.
	 */
	private boolean isSupportedFunction(String functionName) {
		if (Strings.isEqual(functionName, "count")){return true;}
		if (Strings.isEqual(functionName, "max")){return true;}
		if (Strings.isEqual(functionName, "min")){return true;}
		if (Strings.isEqual(functionName, "sum")){return true;}
		if (Strings.isEqual(functionName, "avg")){return true;}
		if (Strings.isEqual(functionName, "coalesce")){return true;}
		if (Strings.isEqual(functionName, "case")){return true;}
		if (Strings.isEqual(functionName, "median")){return true;}
		if (Strings.isEqual(functionName, "expr")){return true;}
		return false;

	}
	public boolean isUsesCoalesce() {
		return this.usesCoalesce;
	}
	public boolean isUsesCase() {
		return this.usesCase;
	}
	public boolean isFunctionProjection() {
		return this.functionProjection;
	}
	public void setClientGroupingAllowed(boolean clientGroupingAllowed) {
		this.clientGroupingAllowed = clientGroupingAllowed;
	}

	/**
	 * Starts the translation of a query.
	 */
	public void prepare(QueryObject queryObject) {
		// The query must be both a Connection3 and a ConnectionBase or the casts throw; it
		// supplies the source table alias and GROUP BY items read during translation.
		this.setQueryModel((Connection3) queryObject);
	}
	/**
	 * Whether the query needs a second foreach pass, for CASE and COALESCE projections.
	 */
	public boolean needsForeach() {
		return this.usesCase || this.usesCoalesce;
	}
	/**
	 * The columns the aggregate projections read, which the foreach pass must project.
	 */
	public ArrayList<String> getAdditionalProjections() {
		// Same live list as getSelectedColumns.
		return this.selectedColumns;
	}
	/**
	 * The expressions registered under an alias, by expression.
	 */
	public Hashtable<String, String> getComputedColumns() {
		// Keys are column names from registerAlias and function texts such as sum(<quoted column>)
		// from appendHavingFunction; values are their generated aliases.
		return this.getHavingAliases();
	}
	/**
	 * Whether the server can't group the query: it groups by a column that is not a dimension.
	 */
	public boolean isGroupingDisabled() {
		// Becomes true once registerAlias meets a non-dimension column, or through
		// setDimensionOnlyGrouping.
		return !this.dimensionOnlyGrouping;
	}
	/**
	 * Whether the client groups the query (for MEDIAN).
	 */
	public boolean isGroupingHandled() {
		// Set only through setClientGroupingAllowed; buildGroupBy uses it to skip the null-safety
		// check on group keys.
		return this.clientGroupingAllowed;
	}

	/**
	 * Marker cause for errors that translateFilter and translateSelectExpression rethrow rather
	 * than absorb as residual or empty output.
	 */
	public static class IgnoredFilterError extends TranslationException {}

}

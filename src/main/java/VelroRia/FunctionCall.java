package VelroRia;

/**
 * A function applied to its arguments. CASE is the function "case", whose arguments are the
 * operand (null for a searched CASE), each WHEN and THEN, and the ELSE when there is one.
 */
public class FunctionCall extends SelectItem {

    private final String name;
    private final ExpressionList<Expression> arguments;
    private final String qualifier;
    private boolean distinct;
    private ColumnBinding binding;

    public FunctionCall(String name, String alias, ExpressionList arguments) {
        // An alias given here counts as written in the statement.
        this(name, alias, arguments, alias != null, null);
    }

    /**
     * @param explicitAlias Whether the alias was written in the statement; the alias is kept either way.
     */
    public FunctionCall(String name, String alias, ExpressionList arguments, boolean explicitAlias, String qualifier) {
        this.name = name;
        this.alias = alias;
        // A null list becomes empty, so toString writes NAME().
        this.arguments = arguments == null ? new ExpressionList<Expression>() : arguments;
        this.qualifier = qualifier;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFunctionName() {
        return name;
    }

    public ExpressionList<Expression> getArguments() {
        return arguments;
    }

    /**
     * Whether the function takes the distinct values of its argument, as COUNT(DISTINCT x).
     */
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public String getQualifier() {
        return qualifier;
    }

    public ColumnBinding getBinding() {
        return binding;
    }

    public void setBinding(ColumnBinding binding) {
        this.binding = binding;
    }

    /**
     * The name a call is selected under when it has no alias: its SQL, as NAME(arguments).
     */
    public static String defaultAlias(String name, ExpressionList arguments) {
        // The name is upper-cased first, so "count" with argument x gives COUNT(x).
        return new FunctionCall(name.toUpperCase(), null, arguments).toString();
    }

    @Override
    public String getAlias() {
        // Without an alias, the call is selected under its own SQL text.
        return alias != null ? alias : toString();
    }

    @Override
    public java.util.List<SqlNode> children() {
        // This is a copy of the arguments, and for a searched CASE its first element is null.
        return new java.util.ArrayList<SqlNode>(arguments);
    }

    @Override
    public String toString() {
        if (name.equalsIgnoreCase("case")) {
            StringBuilder sql = new StringBuilder("CASE");
            int last = arguments.size() - 1;
            // The operand slot must be present, even when it holds null.
            if (arguments.get(0) != null) {
                sql.append(' ').append(arguments.get(0));
            }
            // With an operand, two WHENs and an ELSE (size 6), i = 1 and i = 3 write WHEN/THEN
            // pairs and i = 5, the last, writes the ELSE.
            for (int i = 1; i < arguments.size(); i += 2) {
                sql.append(i == last ? " ELSE " : " WHEN ").append(arguments.get(i));
                // Without an ELSE, the last index is a THEN, written at i = last - 1.
                if (i < last) {
                    sql.append(" THEN ").append(arguments.get(i + 1));
                }
            }
            return sql.append(" END").toString();
        }
        // Only the plain form writes the qualifier and DISTINCT; CASE ignores both.
        StringBuilder sql = new StringBuilder(qualifier == null ? "" : qualifier + ".").append(name).append(distinct ? "(DISTINCT " : "(");
        for (int i = 0; i < arguments.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(arguments.get(i));
        }
        return sql.append(')').toString();
    }
}

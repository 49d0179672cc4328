package VelroRia;

import java.util.List;

/**
 * A table reference of a FROM clause: a table (catalog.schema.name) or a subquery, its alias,
 * and the tables joined to it, with the hints, partitions, sample, column aliases and flags it
 * may carry. Built by its builders.
 */
public class FieldDescriptor {

    private String catalog;
    /**
     * The schema: getSchema and getQualifier both return it.
     */
    private String qualifier;
    private String name;
    private String alias;
    private QueryObject query;
    final ExpressionList<JoinClause> joins = new ExpressionList<JoinClause>();
    private List<String> hints;
    private ExpressionList<ExpressionArg> partitions;
    private Double sample;
    private String[] columnAliases;
    private int flags;

    /**
     * The copy has its own joins list, but it shares the join items, hints list, partitions list,
     * column-alias array and subquery with the original.
     */
    FieldDescriptor copy() {
        FieldDescriptor copy = new Builder(name).inCatalog(catalog).with(qualifier).withAlias(alias).with(hints).with(partitions)
                .with(sample).with(columnAliases).with(flags).build();
        copy.query = query;
        copy.joins.addAll(joins);
        return copy;
    }

    /**
     * Differs from the original only in its alias. An alias of null makes getReferenceName fall
     * back to the name.
     */
    FieldDescriptor copyWithAlias(String alias) {
        FieldDescriptor copy = copy();
        copy.alias = alias;
        return copy;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return qualifier;
    }

    public String getQualifier() {
        return qualifier;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getTableAlias() {
        return alias;
    }

    /**
     * The name the statement refers to the table by: its alias, else its name.
     */
    public String getReferenceName() {
        // "orders AS o" gives "o"; plain "orders" gives "orders".
        return alias != null ? alias : name;
    }

    /**
     * The table's name, or for a subquery its SQL.
     */
    public String getValue() {
        return query != null ? query.toSql() : name;
    }

    public QueryObject getQuery() {
        return query;
    }

    /**
     * TABLE, or SUBQUERY for a subquery.
     */
    public String getType() {
        return query != null ? "SUBQUERY" : "TABLE";
    }

    public boolean isJoin() {
        return !joins.isEmpty();
    }

    /**
     * The first join, or null.
     */
    public JoinClause getJoin() {
        return joins.isEmpty() ? null : joins.get(0);
    }

    public ExpressionList<JoinClause> getJoins() {
        // The live list: changes to it change this reference.
        return joins;
    }

    public List<String> getHints() {
        return hints;
    }

    public ExpressionList<ExpressionArg> getPartitions() {
        return partitions;
    }

    public Double getSample() {
        return sample;
    }

    public String[] getColumnAliases() {
        return columnAliases;
    }

    public int getFlags() {
        return flags;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static Builder builder(QueryObject query) {
        // A subquery reference has no name; getValue, getType and toString use the query instead.
        Builder builder = new Builder(null);
        builder.descriptor.query = query;
        return builder;
    }

    public static Builder named(String name) {
        return new Builder(name);
    }

    /**
     * A table reference written as SQL: [catalog.][schema.]name, each part bare, [bracketed] or
     * "quoted"; or a SELECT statement, as a subquery.
     */
    public static FieldDescriptor parse(String text) throws QueryException {
        SqlParser parser = new SqlParser(text);
        // Only text whose first token is SELECT is taken as a subquery; anything else must parse
        // as a table name.
        if (parser.peek().is("SELECT")) {
            return builder(parser.parseSelectStatement()).build();
        }
        return parser.parseTableName(true);
    }

    @Override
    public String toString() {
        // Writes [catalog.][schema.]name or (subquery), then " AS alias", then each join after a
        // space. A catalog without a schema gives catalog.name. Hints, partitions, sample, column
        // aliases and flags are not written.
        StringBuilder sql = new StringBuilder();
        if (query != null) {
            sql.append('(').append(query.toSql()).append(')');
        } else {
            for (String part : new String[] { catalog, qualifier }) {
                if (part != null) {
                    sql.append(SqlTokenizer.quote(part)).append('.');
                }
            }
            sql.append(SqlTokenizer.quote(name));
        }
        if (alias != null) {
            sql.append(" AS ").append(SqlTokenizer.quote(alias));
        }
        for (JoinClause join : joins) {
            sql.append(' ').append(join);
        }
        return sql.toString();
    }

    /**
     * Builds a table reference.
     */
    public static class Builder {

        /**
         * The builder fills this one descriptor and build returns it without copying, so setters
         * called after build change the descriptor already returned.
         */
        final FieldDescriptor descriptor = new FieldDescriptor();

        Builder(String name) {
            descriptor.name = name;
        }

        public Builder inCatalog(String catalog) {
            descriptor.catalog = catalog;
            return this;
        }

        /**
         * The schema the table is in.
         */
        public Builder with(String qualifier) {
            descriptor.qualifier = qualifier;
            return this;
        }

        public Builder withAlias(String alias) {
            descriptor.alias = alias;
            return this;
        }

        /**
         * Same as withAlias.
         */
        public Builder alias(String alias) {
            return withAlias(alias);
        }

        /**
         * Joins a table, or with null drops the joins.
         */
        public Builder with(JoinClause join) {
            // Null clears the joins added so far; each other call appends one join.
            if (join == null) {
                descriptor.joins.clear();
            } else {
                descriptor.joins.add(join);
            }
            return this;
        }

        public Builder with(List<String> hints) {
            descriptor.hints = hints;
            return this;
        }

        public Builder with(ExpressionList<ExpressionArg> partitions) {
            descriptor.partitions = partitions;
            return this;
        }

        public Builder with(Double sample) {
            descriptor.sample = sample;
            return this;
        }

        public Builder with(String[] columnAliases) {
            descriptor.columnAliases = columnAliases;
            return this;
        }

        public Builder with(int flags) {
            descriptor.flags = flags;
            return this;
        }

        public FieldDescriptor build() {
            return descriptor;
        }
    }

    /**
     * Builds the reference of a subquery.
     */
    public static class SubqueryBuilder extends Builder {

        public SubqueryBuilder(QueryObject query) {
            super(null);
            descriptor.query = query;
        }
    }
}

/*
 * Walks an expression tree and flags pseudo columns inside comparisons. Column references and
 * calls to configured functions found on either side, or inside a parameter value list, get their
 * binding's column definition replaced by a copy carrying the attribute IsPseudoColumn=true. A
 * subquery on the right side is walked through visitQuery. A column counts as pseudo when it
 * matches an entry in the configured pseudo-column list or is flagged in the table metadata. A
 * function counts as pseudo when its name is in the configured function list.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>The PseudoColumnMarker class traverses an expression and marks each pseudo column.
 */
public class PseudoColumnMarker extends ExpressionVisitor {
  private String[] pseudoColumns;
  private String[] pseudoFunctions;
  private Hashtable<String,TableMetadata> tableMetadata;

  /**
   * Creates a new PseudoColumnMarker.
   *
   * @param inConfig The Config for the connector.
   * @param inTableMetadata The table metadata by table name.
   */
  public PseudoColumnMarker(ConnectorConfig inConfig,Hashtable<String,TableMetadata> inTableMetadata) {
    // Both lists are null when the key is not configured, and the lookups below then skip them.
    pseudoColumns = inConfig.getStrings(ConfigKey.PseudoColumns,(String[])null);
    pseudoFunctions = inConfig.getStrings(ConfigKey.PseudoFunctions,(String[])null);
    tableMetadata = inTableMetadata;
  }

  @Override
  protected SqlNode visit(SqlNode inExpr) throws Exception {
    // Only comparisons are inspected. Marking happens before the node is handed to the base
    // visitor.
    if (inExpr instanceof ComparisonExpression) {
      ComparisonExpression ce = (ComparisonExpression)inExpr;

      if (ce.getLeft() instanceof ColumnReference) {
        markColumn((ColumnReference)ce.getLeft());
      } else if (ce.getLeft() instanceof FunctionCall) {
        markFunctionColumn((FunctionCall)ce.getLeft());
      } else if (ce.getLeft() instanceof ParameterValue) {
        Expression[] exprs = ((ParameterValue)ce.getLeft()).getValues();

        for (int i = 0; i < exprs.length; i++) {
          if (exprs[i] instanceof ColumnReference) {
            markColumn((ColumnReference)exprs[i]);
          } else if (exprs[i] instanceof FunctionCall) {
            markFunctionColumn((FunctionCall)exprs[i]);
          }
        }
      }

      // The right side handles a subquery instead of a direct function call. A function on the
      // right is only marked when it sits inside a parameter value list.
      if (ce.getRight() instanceof ColumnReference) {
        markColumn((ColumnReference)ce.getRight());
      } else if (ce.getRight() instanceof SubqueryExpression) {
        visitQuery(((SubqueryExpression)ce.getRight()).getQuery());
      } else if (ce.getRight() instanceof ParameterValue) {
        Expression[] exprs = ((ParameterValue)ce.getRight()).getValues();

        for (int i = 0; i < exprs.length; i++) {
          if (exprs[i] instanceof ColumnReference) {
            markColumn((ColumnReference)exprs[i]);
          } else if (exprs[i] instanceof FunctionCall) {
            markFunctionColumn((FunctionCall)exprs[i]);
          }
        }
      }
    }

    return super.visit(inExpr);
  }

  private void markFunctionColumn(FunctionCall c) {
    if (!isPseudoFunction(c.getName())) {
      return;
    }

    ColumnBinding e = c.getBinding();

    // An unbound call gets a placeholder definition that carries only its name and alias, so the
    // flag below has something to attach to.
    if (e == null) {
      e = new ColumnBinding(
            new BasicColumnDef(-1,"","","","",
            c.getName(),c.getAlias(),-99,0,0,0,0,false,false,false,
            true,true,false,false,(String)null,(String)null,(List)null));

      c.setBinding(e);
    }

    ColumnDef ri = e.getColumn();
    // The attributes are flat name/value pairs. The new definition receives only this list, so any
    // attributes the old definition had are dropped.
    List attr = new ArrayList();

    attr.add("IsPseudoColumn");
    attr.add("true");
    e.setColumn(new BasicColumnDef(
          ri.getOrdinal(),ri.getCatalog(),ri.getSchema(),ri.getTableName(),ri.getTableAlias(),
          ri.getColumnName(),ri.getColumnAlias(),ri.getDataType(),ri.getColumnSize(),ri.getPrecision(),
          ri.getScale(),ri.getRadix(),ri.isKey(),ri.isReadOnly(),ri.isAutoIncrement(),
          ri.isNullable(),ri.isSearchable(),ri.isUnique(),ri.isHidden(),ri.getDescription(),
          ri.getDefaultValue(),attr));
  }

  private void markColumn(ColumnReference c) throws ConnectorException {
    String tn = getTableName(c);
    
    // An unqualified column falls back to the default table name so that the metadata lookup below
    // has a key.
    if (Strings.isNullOrEmpty(tn)) {
      tn = SqlHelper.getDefaultTableName();
    }
    
    if (isPseudoColumn(tn,c.getName())) {
      ColumnBinding e = c.getBinding();

      if (e == null) {
        e = new ColumnBinding(
              new BasicColumnDef(-1,"","","","",
              c.getName(),c.getAlias(),-99,0,0,0,0,false,false,false,
              true,true,false,false,(String)null,(String)null,(List)null));

        c.setBinding(e);
      }

      ColumnDef ri = e.getColumn();
      List attr = new ArrayList();

      attr.add("IsPseudoColumn");
      attr.add("true");
      
      e.setColumn(new BasicColumnDef(
            ri.getOrdinal(),ri.getCatalog(),ri.getSchema(),ri.getTableName(),ri.getTableAlias(),
            ri.getColumnName(),ri.getColumnAlias(),ri.getDataType(),ri.getColumnSize(),ri.getPrecision(),
            ri.getScale(),ri.getRadix(),ri.isKey(),ri.isReadOnly(),ri.isAutoIncrement(),
            ri.isNullable(),ri.isSearchable(),ri.isUnique(),ri.isHidden(),ri.getDescription(),
            ri.getDefaultValue(),attr));
    }
  }

  private boolean isPseudoColumn(String inTableName, String inColumnName)
  throws ConnectorException {
    if (pseudoColumns != null) {
      for (String pc : pseudoColumns) {
        try {
          // Each configured entry is parsed as a column reference on every call. An entry that
          // parses to null or throws is skipped.
          ColumnReference ref = SqlParser.parseColumnReference(new SqlTokenizer(pc));
          if(ref == null)
          {
            continue;
          }
          String refTableName = ref.getTableName();
  
          // An entry with no table name matches the column in any table. Otherwise the table names
          // must be equal ignoring case. For example, an entry parsed to name "Id" with no table
          // matches column "id" anywhere.
          if (Strings.isNullOrEmpty(refTableName) || Strings.isNullOrEmpty(inTableName) ||
              Strings.equalsIgnoreCase(inTableName,refTableName)) {
            if (Strings.equalsIgnoreCase(inColumnName,ref.getName())) {
              return true;
            }
          }
        } catch (Exception e) {
          // continue
        }
      }
    }
    
    if (tableMetadata != null) {
      TableMetadata meta = tableMetadata.get(inTableName);
      
      if (meta != null) {
        try {
          // A column missing from the metadata returns false at once, without consulting the
          // attribute.
          if (!meta.hasColumn(inColumnName)) {
            return false;
          }
          
          String isPseudoColumn = meta.getColumnAttribute(inColumnName,"IsPseudoColumn");
          
          if (Strings.toBoolean(isPseudoColumn,false)) {
            return true;
          }
        } catch (ConnectorException e) {
          // A metadata error is treated as "not a pseudo column" rather than being passed on.
          return false;
        }
      }
    }
    
    return false;
  }

  private boolean isPseudoFunction(String inName) {
    if (pseudoFunctions != null) {
      for (String name : pseudoFunctions) {
        // Function names match ignoring case.
        if (Strings.equalsIgnoreCase(name,inName)) {
          return true;
        }
      }
    }
    
    return false;
  }
}

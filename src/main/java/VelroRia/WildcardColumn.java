package VelroRia;

/**
 * This object is a select column in a select expression that refers to all the columns in
 * a select expression.
 */
public class WildcardColumn extends SelectColumn {
  /**
   * Creates a new WildcardColumn.
   */
  public WildcardColumn() {
    setKind(3);
    setName("*");
  }
  
  /**
   * Gets the table name associated with the wildcard column.
   *
   * @return The table name associated with the wildcard column.
   */
  @Override
  public String getTableName() {
    String tn = "";
    
    // The first table takes precedence over the first source. With neither, the result is an empty
    // string.
    if (hasTable(0)) {
      tn = getTable(0).getName();
    } else if (getSourceCount() > 0) {
      tn = getSource(0).getName();
    }
    
    return tn;
  }
  
  /**
   * Returns the string representation of the object.
   *
   * @return The string representation of the object.
   */
  @Override
  public String toString() {
    // For table Orders, start 0 and end 5, this gives "{ Orders[0,5] }".
    return "{ " + getTableName() + "[" + getStart() + "," + getEnd() + "] }";
  }
}

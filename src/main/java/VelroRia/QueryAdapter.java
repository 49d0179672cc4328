package VelroRia;

/**
 * Statement adapter class.
 */
public class QueryAdapter extends DataAdapter {

  /**
   * Creates a new adapter.
   *
   * @param inCmd The command this adapter belongs to.
   */
  public QueryAdapter(StatementCommand inCmd) {
    super(inCmd);
  }
}

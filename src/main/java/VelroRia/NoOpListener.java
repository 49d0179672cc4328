/*
 * A QueryListener whose callbacks all return without acting and whose name is empty. Callers can
 * pass the shared instance from getInstance wherever a listener is required but nothing should be
 * recorded.
 */
package VelroRia;

/**
 * A listener that does nothing. A shared instance is available through
 * {@link #getInstance()}.
 */
public class NoOpListener implements QueryListener {

  /**
   * Created when the class loads and never reassigned here, so getInstance returns the same object
   * every time.
   */
  private static NoOpListener INSTANCE = new NoOpListener();

  public static NoOpListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onRequest(QueryRequest request, String path, boolean before, int lapsedMillis) throws Exception {}

  @Override
  public void onRequestStart(QueryRequest request, QueryEvent evt) throws Exception {}

  @Override
  public void onRequestEvent(QueryRequest request, QueryEvent evt, int row) throws Exception {}

  @Override
  public void onObjectEvent(Connection3 obj, QueryEvent evt) throws Exception {}

  @Override
  public void onEvent(QueryEvent evt) throws Exception {}

  @Override
  public void onError(Exception ex, ResultCursor cursor) throws Exception {}

  @Override
  public void onMessage(MessageTemplate template, TraceLevel severity) throws Exception {}

  @Override
  public void onLog(int severity, String msg, boolean internal) throws Exception {}

  @Override
  public void onPlan(QueryPlan plan, ColumnKey columns) throws Exception {}

  @Override
  public void onComplete(QueryRequest request) throws Exception {}

  @Override
  public void onDone() {}

  @Override
  public String getName() {
    // Returns an empty name rather than null.
    return "";
  }

  @Override
  public void flush() throws Exception {}

}

/*
 * Tracks the latest statement on a connection. setSource records the query, its cursor and its
 * descriptor; setResults records the rows, total count, result id and the descriptor that the
 * result getters read. reset closes any cursors and returns every field to its initial state.
 * getOrFetchResults falls back to the session's LastResultInfo values when no rows are held.
 * logLastResults writes the last held row to the connection log when the listener name matches the
 * result value.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the results of the last statement executed.
 */
public class QueryResultHolder {

  private Connection2 connection;
  private FieldDescriptor resultInfo;
  private FieldDescriptor lastResultInfo;
  private Query query;
  private ResultCursor cursor;
  private ResultCursor lastCursor;
  private List<Row> results;
  private int totalRows;
  private String resultId;
  private boolean hasMore;

  public QueryResultHolder(Connection2 connection) {
    this.connection = connection;
    // -1 marks an unknown total, and reset restores it.
    totalRows = -1;
  }

  public String getResultName() {
    return lastResultInfo == null ? null : lastResultInfo.getName();
  }

  public String getResultType() {
    return lastResultInfo == null ? null : lastResultInfo.getType();
  }

  public String getResultValue() {
    return lastResultInfo == null ? null : lastResultInfo.getValue();
  }

  public FieldDescriptor getResultInfo() {
    return lastResultInfo;
  }

  public Query getQuery() {
    return query;
  }

  public String getResultId() {
    return resultId;
  }

  public List<Row> getResults() {
    return results;
  }

  /**
   * Held rows are returned even when the list is empty; only a null list triggers fetchResults.
   */
  public List<Row> getOrFetchResults() throws Exception {
    return results != null ? results : fetchResults();
  }

  /**
   * Copies the session's LastResultInfo values into a new list in the same order. Returns null
   * when the session has no such entry.
   */
  public List<Row> fetchResults() throws Exception {
    Connection4 session = connection.getSession();

    if (session.hasValue("LastResultInfo")) {
      Row[] vals = session.getValues("LastResultInfo");
      List<Row> values = new ArrayList<Row>();

      for (Row v : vals) {
        values.add(v);
      }

      return values;
    } else {
      return null;
    }
  }

  public int getTotalRows() {
    return totalRows;
  }

  public ResultCursor getLastCursor() {
    return lastCursor;
  }

  public boolean hasMore() {
    return hasMore;
  }

  /**
   * Logs the keys and values of the last row in the result set.
   *
   * @param listenerName The listener name.
   * @return the results set.
   */
  public List<Row> logLastResults(String listenerName) {

    // Logging applies only when a listener name is given, rows are held, and the name equals the
    // result value ignoring case. Otherwise null is returned even if rows exist.
    List<Row> values = results;

    // Check if the last results, if applicable, can be logged
    if (!Strings.isEmpty(listenerName) && (values != null) &&
      (values.size() > 0) && Strings.equalsIgnoreCase(listenerName,
      getResultValue())) {
      int apiVers = this.connection.getApiVersion();
      String logDirectory = this.connection.getBaseUrl();

      // Requires API version 5 or higher and a non-empty base URL. When either is missing, the
      // rows are still returned but nothing is logged.
      if ((apiVers >= 5) && (!Strings.isEmpty(logDirectory))) {
        try {
          String logLine = "";
          Row lastRow = values.get(values.size() - 1);
          String[] keys = lastRow.keys();

          for (int k = 0; k < keys.length; k++) {
            if (logLine.length() > 0) {
              logLine += " ; ";
            }

            // Writes each key with its first value. Example: keys id and name give "id : 7 ; name
            // : Bob".
            logLine += keys[k] + " : " + lastRow.getAt(keys[k], 0);
          }

          // A ConnectorException here is swallowed, so a logging failure never stops the rows from
          // being returned.
          connection.log(5,
            LogCategory.RESULTS,
            "[LastResults] {0}\r\n",
            new Object[] { logLine });

        } catch (ConnectorException e) {
          // do nothing
        }
      }

      return values;

    } else {
      // Not available or not applicable
      return null;
    }
  }

  public void setHasMore(boolean value) {
    hasMore = value;
  }

  public void setResults(FieldDescriptor resultInfo, String resultId,
    List<Row> results, int totalRows) {

    this.lastResultInfo = resultInfo;
    this.resultId = resultId;
    this.results = results;
    this.totalRows = totalRows;
    // Storing new results clears hasMore, so callers must call setHasMore afterwards when more
    // rows remain.
    setHasMore(false);
  }

  public void setSource(FieldDescriptor resultInfo, Query query,
    ResultCursor cursor) {

    this.resultInfo = resultInfo;
    this.query = query;
    this.cursor = cursor;
  }

  public void reset() {

    // Close errors are ignored so that every field below is still cleared.
    if (this.cursor != null) {
      try {
        this.cursor.close();
      } catch (Exception e) {
      }
    }

    if (this.lastCursor != null) {
      try {
        this.lastCursor.close();
      } catch (Exception e) {
      }
    }

    this.resultInfo = null;
    this.query = null;
    this.cursor = null;
    this.results = null;
    this.lastCursor = null;
    this.totalRows = -1;
    this.resultId = null;
    this.lastResultInfo = null;
    this.hasMore = false;
  }

}

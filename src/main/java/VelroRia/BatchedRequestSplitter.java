/*
 * Splits a query's select columns into consecutive batches, tagging each batch with a suffix built
 * from the index of its first column.
 */
package VelroRia;

import java.util.List;

class BatchedRequestSplitter extends RequestSplitter
{
  private int batchSize;

  public BatchedRequestSplitter(QueryRunner grunt, DataProvider provider, DataQuery dataQuery)
  {
    super(grunt, provider, dataQuery);
  }

  @Override
  protected void configure(ConnectionSettings settings)
  {
    this.batchSize = settings.getBatchSize();
  }

  @Override
  protected void splitIntoBatches(SelectQuery query, List<ExpressionList<SelectItem>> results, List<String> suffixes)
    throws Exception
  {
    ExpressionList<SelectItem> selections = query.getColumns();
    ExpressionList<SelectItem> batch = new ExpressionList();
    results.add(batch);
    suffixes.add(getSuffix(0));

    for (int i = 0; i < selections.size(); i++) {
      batch.add(selections.get(i));

      if (i + 1 == selections.size()) {
        break;
      }

      // A new batch opens only while columns remain, so five columns at size 2 give batches of 2,
      // 2 and 1 with suffixes for 0, 2 and 4; a size of 0, as before configure runs, never matches
      // and leaves one batch.
      if (batch.size() == this.batchSize) {
        batch = new ExpressionList();
        results.add(batch);
        suffixes.add(getSuffix(i + 1));
      }
    }
  }
}

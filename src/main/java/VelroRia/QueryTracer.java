/*
 * Records query tracing as nested XML. Each traced operation opens an "op" element under a root
 * element named by label, and logError later closes that element, so the log calls must pair up:
 * open first, then close. A stack of trace nodes mirrors the open "op" elements. When that stack
 * empties, active becomes true and later operations are tagged as the result-reading phase. The
 * writer is created lazily on the first operation; it appends to traceFile when one is set and
 * otherwise buffers in memory, and getTraceOutput closes the root element and returns the text.
 * Writer and stack access happens under the shared lock.
 */
package VelroRia;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class QueryTracer
  extends AbstractTrace
{
  /**
   * Null until the first traced operation opens it. It goes back to null after a write failure or
   * closeTrace, and most log methods then do nothing until the next operation reopens it.
   */
  private XmlWriter xmlWriter;
  /**
   * Innermost open operation, or null when no "op" element is open.
   */
  private TraceStack traceNode;
  
  public QueryTracer(int level, String traceFile, boolean explain)
  {
    super(level, traceFile, explain);
  }
  
  @Override
  protected void logStatement(QueryRequest request, String text, String[] names, String[] values)
    throws Exception
  {
    traceOperationFull(request, null, text, names, values);
  }
  
  @Override
  protected void logQuery(QueryRequest request, String text)
    throws Exception
  {
    traceOperationBase(request, null, text);
  }
  
  @Override
  protected void logQueryIndexed(QueryRequest request, String text, int index)
    throws Exception
  {
    // The slice index is written as an extra "slice" attribute on the op element.
    traceOperationFull(request, null, text, new String[] { "slice" }, new String[] { Strings.fromInt(index) });
  }
  
  @Override
  protected void logPlan(QueryObject statement, String text)
    throws Exception
  {
    traceOperationBase(null, statement, text);
  }
  
  @Override
  protected void logMessage(String text)
    throws Exception
  {
    traceOperationBase(null, null, text);
  }
  
  @Override
  protected void logError(Exception ex, ResultCursor cursor)
    throws Exception
  {
    synchronized (this.lock)
    {
      // This method ends the operation opened by traceOperationFull: it closes that op element and
      // pops its trace node. With no open node there is nothing to close.
      if (this.traceNode == null) {
        return;
      }
      try
      {
        String text;
        // An exception takes precedence over the cursor. A result-set schema is written only for a
        // call without an exception whose node depth equals the configured level.
        if ((cursor != null) && (ex == null))
        {
          if (this.traceNode.getDepth() == this.level) {
            writeResultSet(cursor);
          }
        }
        else if (ex != null)
        {
          text = Strings.stackTrace(ex);
          if (!Strings.isEmpty(text))
          {
            this.xmlWriter.startElement("exception", "");
            this.xmlWriter.writeAttribute("type", "", ex.toString());
            this.xmlWriter.writeText(text);
            this.xmlWriter.endElement();
          }
        }
        text = elapsedText();
        if ((!Strings.isEmpty(text)) && (isEnabled())) {
          this.xmlWriter.writeElement("execution_time", "", text);
        }
        // Closes the "op" element opened in traceOperationFull.
        this.xmlWriter.endElement();
      }
      catch (Exception e)
      {
        // A write failure drops the writer, so output stops until a new operation reopens it. The
        // node is still popped below, which keeps the stack in step.
        try
        {
          this.xmlWriter.close();
        }
        catch (Exception ignored) {}
        this.xmlWriter = null;
      }
      this.traceNode = this.traceNode.getParent();
      // Once the outermost operation ends, later operations are labelled "reading result".
      if (this.traceNode == null) {
        this.active = true;
      }
      return;
    }
  }
  
  @Override
  protected void logParameter(String text, ItemKind kind)
    throws Exception
  {
    // The -1 ordinal is written only when kind is SLICE.
    writeTraceMessage(text, kind, -1);
  }
  
  @Override
  protected void logCode(int code, String text)
    throws Exception
  {
    // Codes are written as slice elements, with the code as the ordinal.
    writeTraceMessage(text, ItemKind.SLICE, code);
  }
  
  @Override
  protected void logEvent(QueryPlan plan, ColumnKey pushingLevel)
    throws Exception
  {
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return;
      }
      this.xmlWriter.startElement("Query_Evaluation_Result", "");
      this.xmlWriter.writeElement("Pushing_Level", "", pushingLevel.toString());
      // The ranked lists take priority, and the flat list is used only when there is no ranking.
      // With neither, the result element is closed with only the pushing level inside.
      Hashtable<ColumnKey, List<Object>> byRank = plan.getUnsupportedByRank();
      if (byRank == null)
      {
        List<Object> unsupported = plan.getUnsupported();
        if (unsupported == null)
        {
          this.xmlWriter.endElement();
          return;
        }
        this.xmlWriter.startElement("Unsupported_Elements", "");
        writeUnsupported(unsupported, new HashSet<Object>());
        this.xmlWriter.endElement();
      }
      else
      {
        // One set is shared across ranks. An element listed under several ranks therefore appears
        // under whichever rank the Hashtable enumeration yields first, and that order is not
        // fixed.
        HashSet<Object> written = new HashSet<>();
        Enumeration<ColumnKey> ranks = byRank.keys();
        while (ranks.hasMoreElements())
        {
          ColumnKey rank = ranks.nextElement();
          this.xmlWriter.startElement("Unsupported_Elements", "");
          // The rank attribute is left out in explain mode.
          if (!this.explain) {
            this.xmlWriter.writeAttribute("rank", "", rank.toString());
          }
          writeUnsupported(byRank.get(rank), written);
          this.xmlWriter.endElement();
        }
      }
      this.xmlWriter.endElement();
      return;
    }
  }
  
  @Override
  protected void logStart(QueryRequest request)
    throws Exception
  {
    ParameterList parameters = request.getParameters();
    // A request without parameters writes no Parameters element and never takes the lock.
    if ((parameters == null) || (parameters.size() == 0)) {
      return;
    }
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return;
      }
      try
      {
        this.xmlWriter.startElement("Parameters", "");
        for (QueryParameter parameter : parameters)
        {
          this.xmlWriter.startElement("Parameter", "");
          // The finally blocks close each element even if writing a value throws, so the XML
          // nesting stays balanced while the exception propagates.
          try
          {
            this.xmlWriter.writeElement("Name", "", parameter.getName());
            this.xmlWriter.writeElement("Value", "", parameter.getValue());
          }
          finally
          {
            this.xmlWriter.endElement();
          }
        }
      }
      finally
      {
        this.xmlWriter.endElement();
      }
    }
  }
  
  @Override
  public void resetGate()
  {
    // Puts the trace in the query-execution phase. traceOperationFull calls this each time it
    // opens a new writer.
    this.active = false;
  }
  
  @Override
  public String getTraceOutput()
  {
    String output = "";
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return output;
      }
      try
      {
        // Closes the root label element. If that fails, the writer is discarded and an empty
        // string is returned.
        this.xmlWriter.endElement();
      }
      catch (Exception e)
      {
        try
        {
          this.xmlWriter.close();
        }
        catch (Exception ignored) {}
        this.xmlWriter = null;
        return output;
      }
      // With a trace file, the file content is read back; otherwise the in-memory buffer is
      // returned. A failed read yields an empty string.
      if (!Strings.isEmpty(this.traceFile)) {
        try
        {
          output = Strings.readFile(this.traceFile);
        }
        catch (Exception e)
        {
          output = "";
        }
      } else {
        output = this.xmlWriter.getOutput();
      }
      return output;
    }
  }
  
  @Override
  public void closeTrace()
    throws Exception
  {
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return;
      }
      this.xmlWriter.close();
      this.xmlWriter = null;
      return;
    }
  }
  
  private void openWriter()
    throws Exception
  {
    this.xmlWriter = new XmlWriter();
    this.xmlWriter.setOption("IncludeXMLDeclaration=false");
    if (!Strings.isEmpty(this.traceFile))
    {
      Strings.prepareFile(this.traceFile);
      this.xmlWriter.setOption("CloseStream=true");
      // After prepareFile, output is appended to the trace file instead of overwriting it.
      this.xmlWriter.setOutputStream(new FileOutputStream(this.traceFile, true));
    }
  }
  
  private void pushTraceNode(QueryObject statement, String text)
  {
    if (this.traceNode == null) {
      // The shown code only ever increments depth, so successive operations get increasing ids.
      this.traceNode = new TraceStack(statement, text, ++this.depth);
    } else {
      this.traceNode = this.traceNode.push(statement, text, ++this.depth);
    }
  }
  
  private void writeTraceHeader(String text)
  {
    this.xmlWriter.writeAttribute("id", "", Strings.fromInt(this.depth));
    this.xmlWriter.writeAttribute("desc", "", text);
    this.xmlWriter.writeAttribute("phase", "", this.active ? "reading result" : "query execution");
    // Impact is written only for a non-default priority, and only while isActive() holds.
    if ((this.priority != DEFAULT_PRIORITY) && (isActive())) {
      this.xmlWriter.writeAttribute("impact", "", this.priority.toString());
    }
  }
  
  private void traceOperationBase(QueryRequest request, QueryObject statement, String text)
    throws Exception
  {
    traceOperationFull(request, statement, text, new String[0], new String[0]);
  }
  
  private void traceOperationFull(QueryRequest request, QueryObject statement, String text, String[] names, String[] values)
    throws Exception
  {
    // A request without an explicit statement falls back to its plan, so the op can still show its
    // SQL.
    if ((statement == null) && (request != null)) {
      statement = planOf(request);
    }
    synchronized (this.lock)
    {
      // On the first operation of a trace this creates the writer, resets the phase and opens the
      // root element, which getTraceOutput later closes.
      if (this.xmlWriter == null)
      {
        openWriter();
        resetGate();
        this.xmlWriter.startElement(this.label, "");
      }
      pushTraceNode(statement, text);
      this.xmlWriter.startElement("op", "");
      writeTraceHeader(text);
      // names and values are parallel arrays, and values must be at least as long as names.
      for (int i = 0; i < names.length; i++) {
        this.xmlWriter.writeAttribute(names[i], "", values[i]);
      }
      if (statement != null) {
        this.xmlWriter.writeElement("query", "", statement.toSql());
      }
    }
  }
  
  private void writeTraceMessage(String text, ItemKind kind, int ordinal)
  {
    if (Strings.isEmpty(text)) {
      return;
    }
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return;
      }
      // SLICE gets its own element carrying the ordinal. INFO and COMMENTS share "info", ACTION
      // and WARNING get their own elements, and any other kind is dropped.
      if (kind.equals(ItemKind.SLICE))
      {
        this.xmlWriter.startElement("slice", "");
        this.xmlWriter.writeAttribute("ordinal", "", Strings.fromInt(ordinal));
        this.xmlWriter.writeText(text);
        this.xmlWriter.endElement();
      }
      else
      {
        String element = null;
        if ((kind.equals(ItemKind.INFO)) || (kind.equals(ItemKind.COMMENTS))) {
          element = "info";
        } else if (kind.equals(ItemKind.ACTION)) {
          element = "action";
        } else if (kind.equals(ItemKind.WARNING)) {
          element = "warning";
        }
        if (element != null) {
          this.xmlWriter.writeElement(element, "", text);
        }
      }
    }
  }
  
  private void writeSchema(ColumnDef[] columns)
  {
    try
    {
      this.xmlWriter.startElement("Schema", "");
      for (int i = 0; i < columns.length; i++)
      {
        ColumnDef column = columns[i];
        this.xmlWriter.startElement("Column", "");
        try
        {
          this.xmlWriter.writeElement("TableName", "", column.getTableName());
          this.xmlWriter.writeElement("TableAlias", "", column.getTableAlias());
          this.xmlWriter.writeElement("ColumnName", "", column.getColumnName());
          this.xmlWriter.writeElement("ColumnAlias", "", column.getColumnAlias());
        }
        finally
        {
          this.xmlWriter.endElement();
        }
      }
    }
    finally
    {
      this.xmlWriter.endElement();
    }
  }
  
  private void writeResultSet(ResultCursor cursor)
    throws Exception
  {
    ColumnDef[] columns = cursor.getColumnDefs();
    try
    {
      this.xmlWriter.startElement("ResultSet", "");
      writeSchema(columns);
    }
    catch (Exception e)
    {
      // Failures are rethrown wrapped with a fixed error code and message.
      throw ErrorWrapper.wrap(e, new ErrorDetails(393217, "[Tracing info] Getting result set while tracing has been interrupted by exception."));
    }
    finally
    {
      this.xmlWriter.endElement();
    }
  }
  
  // Each element is written only once, even if it appears under several ranks
  private void writeUnsupported(List<Object> elements, HashSet<Object> written)
    throws Exception
  {
    ElementCache cache = ElementCache.getInstance();
    Iterator<Object> iterator = elements.iterator();
    while (iterator.hasNext())
    {
      Object element = iterator.next();
      // Elements are marked written even when formatObject returns null, so a skipped element is
      // not tried again under a later rank.
      if (!written.contains(element))
      {
        written.add(element);
        String text = formatObject(element, cache);
        if (text != null)
        {
          this.xmlWriter.startElement("element", "");
          this.xmlWriter.writeElement("SQL", "", text);
          // Explain mode leaves out the raw object text and keeps only the SQL form.
          if (!this.explain) {
            this.xmlWriter.writeElement("Object", "", element.toString());
          }
          this.xmlWriter.endElement();
        }
      }
    }
  }
}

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
  private XmlWriter xmlWriter;
  private TraceStack traceNode;
  
  public QueryTracer(int paramInt, String paramString, boolean paramBoolean)
  {
    super(paramInt, paramString, paramBoolean);
  }
  
  @Override
  protected void logStatement(QueryRequest paramQueryRequest, String paramString, String[] paramArrayOfString1, String[] paramArrayOfString2)
    throws Exception
  {
    traceOperationFull(paramQueryRequest, null, paramString, paramArrayOfString1, paramArrayOfString2);
  }
  
  @Override
  protected void logQuery(QueryRequest paramQueryRequest, String paramString)
    throws Exception
  {
    traceOperationBase(paramQueryRequest, null, paramString);
  }
  
  @Override
  protected void logQueryIndexed(QueryRequest paramQueryRequest, String paramString, int paramInt)
    throws Exception
  {
    traceOperationFull(paramQueryRequest, null, paramString, new String[] { "slice" }, new String[] { Strings.fromInt(paramInt) });
  }
  
  @Override
  protected void logPlan(QueryObject paramQueryObject, String paramString)
    throws Exception
  {
    traceOperationBase(null, paramQueryObject, paramString);
  }
  
  @Override
  protected void logMessage(String paramString)
    throws Exception
  {
    traceOperationBase(null, null, paramString);
  }
  
  @Override
  protected void logError(Exception paramException, ResultCursor paramResultCursor)
    throws Exception
  {
    synchronized (this.lock)
    {
      if (this.traceNode == null) {
        return;
      }
      try
      {
        String str;
        if ((paramResultCursor != null) && (paramException == null))
        {
          if (this.traceNode.getDepth() == this.level) {
            writeResultSet(paramResultCursor);
          }
        }
        else if (paramException != null)
        {
          str = Strings.stackTrace(paramException);
          if (!Strings.isEmpty(str))
          {
            this.xmlWriter.startElement("exception", "");
            this.xmlWriter.writeAttribute("type", "", paramException.toString());
            this.xmlWriter.writeText(str);
            this.xmlWriter.endElement();
          }
        }
        str = elapsedText();
        if ((!Strings.isEmpty(str)) && (isEnabled())) {
          this.xmlWriter.writeElement("execution_time", "", str);
        }
        this.xmlWriter.endElement();
      }
      catch (Exception localException2)
      {
        try
        {
          this.xmlWriter.close();
        }
        catch (Exception localException3) {}
        this.xmlWriter = null;
      }
      this.traceNode = this.traceNode.getParent();
      if (this.traceNode == null) {
        this.active = true;
      }
      return;
    }
  }
  
  @Override
  protected void logParameter(String paramString, ItemKind paramItemKind)
    throws Exception
  {
    writeTraceMessage(paramString, paramItemKind, -1);
  }
  
  @Override
  protected void logCode(int paramInt, String paramString)
    throws Exception
  {
    writeTraceMessage(paramString, ItemKind.SLICE, paramInt);
  }
  
  @Override
  protected void logEvent(QueryPlan paramQueryPlan, ColumnKey paramColumnKey)
    throws Exception
  {
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return;
      }
      this.xmlWriter.startElement("Query_Evaluation_Result", "");
      this.xmlWriter.writeElement("Pushing_Level", "", paramColumnKey.toString());
      Hashtable localHashtable = paramQueryPlan.getUnsupportedByRank();
      if (localHashtable == null)
      {
        List localList = paramQueryPlan.getUnsupported();
        if (localList == null)
        {
          this.xmlWriter.endElement();
          return;
        }
        this.xmlWriter.startElement("Unsupported_Elements", "");
        writeUnsupported(localList, new HashSet<Object>());
        this.xmlWriter.endElement();
      }
      else
      {
        HashSet localHashSet = new HashSet();
        Enumeration localEnumeration = localHashtable.keys();
        while (localEnumeration.hasMoreElements())
        {
          ColumnKey localColumnKey = (ColumnKey)localEnumeration.nextElement();
          this.xmlWriter.startElement("Unsupported_Elements", "");
          if (!this.explain) {
            this.xmlWriter.writeAttribute("rank", "", localColumnKey.toString());
          }
          writeUnsupported((List)localHashtable.get(localColumnKey), localHashSet);
          this.xmlWriter.endElement();
        }
      }
      this.xmlWriter.endElement();
      return;
    }
  }
  
  @Override
  protected void logStart(QueryRequest paramQueryRequest)
    throws Exception
  {
    ParameterList localParameterList = paramQueryRequest.getParameters();
    if ((localParameterList == null) || (localParameterList.size() == 0)) {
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
        for (QueryParameter localQueryParameter : localParameterList)
        {
          this.xmlWriter.startElement("Parameter", "");
          try
          {
            this.xmlWriter.writeElement("Name", "", localQueryParameter.getName());
            this.xmlWriter.writeElement("Value", "", localQueryParameter.getValue());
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
    this.active = false;
  }
  
  @Override
  public String getTraceOutput()
  {
    String str1 = "";
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return str1;
      }
      try
      {
        this.xmlWriter.endElement();
      }
      catch (Exception localException1)
      {
        try
        {
          this.xmlWriter.close();
        }
        catch (Exception localException2) {}
        this.xmlWriter = null;
        return str1;
      }
      if (!Strings.isEmpty(this.description)) {
        try
        {
          str1 = Strings.readFile(this.description);
        }
        catch (Exception localException3)
        {
          str1 = "";
        }
      } else {
        str1 = this.xmlWriter.getOutput();
      }
      return str1;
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
  
  private void currentTime()
    throws Exception
  {
    this.xmlWriter = new XmlWriter();
    this.xmlWriter.setOption("IncludeXMLDeclaration=false");
    if (!Strings.isEmpty(this.description))
    {
      Strings.prepareFile(this.description);
      this.xmlWriter.setOption("CloseStream=true");
      FileOutputStream localFileOutputStream = new FileOutputStream(this.description, true);
      this.xmlWriter.setOutputStream(localFileOutputStream);
    }
  }
  
  private void pushTraceNode(QueryObject paramQueryObject, String paramString)
  {
    if (this.traceNode == null) {
      this.traceNode = new TraceStack(paramQueryObject, paramString, ++this.depth);
    } else {
      this.traceNode = this.traceNode.push(paramQueryObject, paramString, ++this.depth);
    }
  }
  
  private void writeTraceHeader(String paramString)
  {
    this.xmlWriter.writeAttribute("id", "", Strings.fromInt(this.depth));
    this.xmlWriter.writeAttribute("desc", "", paramString);
    this.xmlWriter.writeAttribute("phase", "", this.active ? "reading result" : "query execution");
    if ((this.priority != DEFAULT_PRIORITY) && (isActive())) {
      this.xmlWriter.writeAttribute("impact", "", this.priority.toString());
    }
  }
  
  private void traceOperationBase(QueryRequest paramQueryRequest, QueryObject paramQueryObject, String paramString)
    throws Exception
  {
    traceOperationFull(paramQueryRequest, paramQueryObject, paramString, new String[0], new String[0]);
  }
  
  private void traceOperationFull(QueryRequest paramQueryRequest, QueryObject paramQueryObject, String paramString, String[] paramArrayOfString1, String[] paramArrayOfString2)
    throws Exception
  {
    if ((paramQueryObject == null) && (paramQueryRequest != null)) {
      paramQueryObject = planOf(paramQueryRequest);
    }
    synchronized (this.lock)
    {
      if (this.xmlWriter == null)
      {
        currentTime();
        resetGate();
        this.xmlWriter.startElement(this.label, "");
      }
      pushTraceNode(paramQueryObject, paramString);
      this.xmlWriter.startElement("op", "");
      writeTraceHeader(paramString);
      for (int i = 0; i < paramArrayOfString1.length; i++) {
        this.xmlWriter.writeAttribute(paramArrayOfString1[i], "", paramArrayOfString2[i]);
      }
      if (paramQueryObject != null) {
        this.xmlWriter.writeElement("query", "", paramQueryObject.toSql());
      }
    }
  }
  
  private void writeTraceMessage(String paramString, ItemKind paramItemKind, int paramInt)
  {
    if (Strings.isEmpty(paramString)) {
      return;
    }
    synchronized (this.lock)
    {
      if (this.xmlWriter == null) {
        return;
      }
      if (paramItemKind.equals(ItemKind.SLICE))
      {
        this.xmlWriter.startElement("slice", "");
        this.xmlWriter.writeAttribute("ordinal", "", Strings.fromInt(paramInt));
        this.xmlWriter.writeText(paramString);
        this.xmlWriter.endElement();
      }
      else
      {
        String str = null;
        if ((paramItemKind.equals(ItemKind.INFO)) || (paramItemKind.equals(ItemKind.COMMENTS))) {
          str = "info";
        } else if (paramItemKind.equals(ItemKind.ACTION)) {
          str = "action";
        } else if (paramItemKind.equals(ItemKind.WARNING)) {
          str = "warning";
        }
        if (str != null) {
          this.xmlWriter.writeElement(str, "", paramString);
        }
      }
    }
  }
  
  private void writeSchema(ColumnDef[] paramArrayOfColumnDef)
  {
    try
    {
      this.xmlWriter.startElement("Schema", "");
      for (int i = 0; i < paramArrayOfColumnDef.length; i++)
      {
        ColumnDef localColumnDef = paramArrayOfColumnDef[i];
        this.xmlWriter.startElement("Column", "");
        try
        {
          this.xmlWriter.writeElement("TableName", "", localColumnDef.getTableName());
          this.xmlWriter.writeElement("TableAlias", "", localColumnDef.getTableAlias());
          this.xmlWriter.writeElement("ColumnName", "", localColumnDef.getColumnName());
          this.xmlWriter.writeElement("ColumnAlias", "", localColumnDef.getColumnAlias());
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
  
  private void writeResultSet(ResultCursor paramResultCursor)
    throws Exception
  {
    ColumnDef[] arrayOfColumnDef = paramResultCursor.getColumnDefs();
    try
    {
      this.xmlWriter.startElement("ResultSet", "");
      writeSchema(arrayOfColumnDef);
    }
    catch (Exception localException)
    {
      throw ErrorWrapper.wrap(localException, new ErrorDetails(393217, "[Tracing info] Getting result set while tracing has been interrupted by exception."));
    }
    finally
    {
      this.xmlWriter.endElement();
    }
  }
  
  // Each element is written only once, even if it appears under several ranks
  private void writeUnsupported(List<Object> paramList, HashSet<Object> paramHashSet)
    throws Exception
  {
    ElementCache localElementCache = ElementCache.getInstance();
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      Object localObject1 = localIterator.next();
      if (!paramHashSet.contains(localObject1))
      {
        paramHashSet.add(localObject1);
        Object localObject2 = formatObject(localObject1, localElementCache);
        if (localObject2 != null)
        {
          this.xmlWriter.startElement("element", "");
          this.xmlWriter.writeElement("SQL", "", (String)localObject2);
          if (!this.explain) {
            this.xmlWriter.writeElement("Object", "", localObject1.toString());
          }
          this.xmlWriter.endElement();
        }
      }
    }
  }
}

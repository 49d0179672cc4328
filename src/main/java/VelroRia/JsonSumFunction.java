/*
 * Sums the numeric values found at a path in JSON text or in a JsonParser. extractJsonValues turns
 * a dotted or slash path, with an optional bracketed index, into an XPath under "/json/" and
 * collects the matching node values as strings, with null where a node is absent or of type 5.
 * evaluate then parses the non-null values and adds them.
 */
package VelroRia;

import java.util.Vector;

public class JsonSumFunction extends ScalarFunction
{
  public JsonSumFunction()
  {
    super("JSON_SUM", 8, 2, 2);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] parameters) throws Exception {
    if (!checkParameters(parameters, true)) {
      return null;
    }

    // Stays null unless a non-null value is seen, so a path with no values yields null rather than
    // 0.
    Double sum = null;

    double value = 0.0D;

    Vector<String> values = extractJsonValues(parameters);

    for (Object currentObject : values)
    {
      if (currentObject != null) {
        String val = (String)currentObject;

        try
        {
          value += StringUtil.parseDouble(val, 0.0D);
        }
        catch (Exception e)
        {
          // Any failure while parsing a value is reported as that value not being numeric.
          throw Errors.create("Function", Errors.format("The value {0} is not a numeric.", new Object[] {
            val }), new Object[0]);
        }

        sum = Double.valueOf(value);
      }
    }

    return sum;
  }

  /**
   * Returns an empty Vector when there are no parameters or the JSON argument is null; a
   * JsonParser passed in is reused, and its current XPath is left wherever the lookup moved it.
   */
  public static Vector extractJsonValues(Object[] parameters)
    throws Exception
  {
    if ((parameters.length == 0) || (parameters[0] == null)) {
      return new Vector();
    }

    try
    {
      JsonParser node;
      if ((parameters[0] instanceof JsonParser)) {
        node = (JsonParser)parameters[0];
      }
      else {
        node = new JsonParser(null);
        node.setBuildDom(true);
        node.config("CacheContent=False");
        node.config("FireEventsOnBrackets=True");
        node.config("StringProcessingOptions=1");
        node.setInput(parameters[0].toString());
      }

      String query = "";
      if (parameters.length >= 2) {
        query = ValueConverter.toText(parameters[1], "");

      }

      // A path that starts with "/" counts indexes from 1; any other path, including a "$" path,
      // counts from 0.
      boolean isOneBased = true;

      // paths without a leading slash use zero-based indexes
      if (!query.startsWith("/"))
      {
        isOneBased = false;
      }

      if (query.startsWith("$")) {
        query = query.substring(1);
      }

      StringBuffer queryStart = new StringBuffer();
      StringBuffer queryEnd = new StringBuffer();

      String indexSnippet = "";
      boolean hasIndexSnippet = false;
      queryStart.append("/json/");
      boolean matchAny = false;
      boolean matchRange = false;
      int startIndex = -1;
      int endIndex = -1;

      int startPos = query.indexOf("[");
      int stopPos = query.indexOf("]");

      if ((startPos != -1) && (stopPos != -1)) {
        hasIndexSnippet = true;
      }

      // For "store.book[0].price" this gives queryStart "/json/store/book/", queryEnd "/price" and
      // index text "0".
      if (hasIndexSnippet) {
        String snippet = query.substring(0, startPos);
        snippet = snippet.replace('.', '/');
        queryStart.append(snippet);
        if ((!snippet.endsWith("/")) && (snippet.length() > 0)) {
          queryStart.append("/");
        }

        String endSnippet = query.substring(stopPos + 1);
        endSnippet = endSnippet.replace('.', '/');

        if ((!endSnippet.startsWith("/")) && (endSnippet.length() > 0)) {
          queryEnd.append("/");
        }

        queryEnd.append(endSnippet);
        indexSnippet = query.substring(startPos + 1, stopPos);
      }
      else
      {
        // Dots become slashes and one leading slash is dropped, so "$.a.b" and "/a/b" both give
        // "/json/a/b".
        String snippet = query.replace('.', '/');
        if (snippet.startsWith("/")) {
          queryStart.append(snippet.substring(1));
        }
        else {
          queryStart.append(snippet);
        }
      }

      try
      {
        if (indexSnippet.length() > 0) {
          // "2..5" is a range, and an end that parses to -1, for instance through the default,
          // leaves the range without an upper bound; "x" or empty brackets match every child.
          int endIndexStart = indexSnippet.indexOf("..");
          if (endIndexStart > -1) {
            matchRange = true;
            startIndex = StringUtil.parseInt(indexSnippet.substring(0, endIndexStart), -1);
            endIndex = StringUtil.parseInt(indexSnippet.substring(endIndexStart + 2), -1);
          }
          else if (indexSnippet.equalsIgnoreCase("x"))
          {
            matchAny = true; } else {
            startIndex = StringUtil.parseInt(indexSnippet, -1);
          }
        }
        else
        {
          matchAny = true;
        }
      }
      catch (QueryException e) {
        throw Errors.create("Function", Errors.format("Invalid path :{0}, {1}.", new Object[] { query, ExceptionMessages.getMessage(e) }), new Object[0]);
      }

      Vector result = new Vector();
      if (hasIndexSnippet) {
        if (node.hasXPath(queryStart.toString())) {
          node.setXPath(queryStart.toString());
          // Children are scanned only when the container is not type 5; each match adds one entry,
          // which is null if the indexed path is missing or is type 5.
          if (node.getNodeType() != 5)
          {
            int len = node.getChildCount();

            for (int i = 0; i < len; i++)
            {
              int currentIndex = isOneBased ? i + 1 : i;
              boolean matchIndex = false;

              if (matchRange) {
                matchIndex = (currentIndex >= startIndex) && ((currentIndex <= endIndex) || (endIndex == -1));
              }
              else if (matchAny) {
                matchIndex = true;
              }
              else
              {
                matchIndex = currentIndex == startIndex;
              }
              if (matchIndex) {
                // The XPath index is always i + 1, so one-based "[1]" and zero-based "[0]" both
                // read the first child.
                String indexStr = "[" + (i + 1) + "]";
                String newTokenName = queryStart.toString() + indexStr + queryEnd.toString();

                String value = null;
                if (node.hasXPath(newTokenName)) {
                  node.setXPath(newTokenName);

                  if (node.getNodeType() != 5) {
                    value = node.getValue();
                  }
                }
                result.add(value);
              }
            }
          }
        }
      } else if (node.hasXPath(queryStart.toString())) {
        node.setXPath(queryStart.toString());
        // Type 1 yields every child value in order, type 5 a single null, and any other type its
        // own value; a missing path gives a single null.
        switch (node.getNodeType()) {
        case 1:
          int len = node.getChildCount();
          for (int i = 0; i < len; i++)
          {
            String value = null;

            if (node.getChildType(i) != 5) {
              value = node.getChildValue(i);
            }

            result.add(value);
          }
          break;
        case 5:
          result.add(null);
          break;
        default:
          result.add(node.getValue());
        }
      }
      else
      {
        result.add(null);
      }

      return result;
    }
    catch (Exception e) {
      // Any exception from the lookup is rethrown as a "Function" error that carries its message.
      throw Errors.create("Function", ExceptionMessages.getMessage(e), new Object[0]);
    }
  }
}

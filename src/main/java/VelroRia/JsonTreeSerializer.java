/*
 * Flattens a tree of JsonNode objects into a JsonBuilder, depth first, as path and value pairs,
 * with attributes written as path@name entries. Each level keeps its own list of names already
 * written, so repeated sibling names get an index suffix. One builder collects the output across
 * all levels, and only the top-level call's string is returned.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.Vector;

public class JsonTreeSerializer
{
  public static String serialize(Vector<JsonNode> root, Boolean renderStrict)
    throws QueryException
  {
    JsonSerializerOptions settings = new JsonSerializerOptions();
    settings.renderStrict = renderStrict;

    return serializeNodes(root, new JsonBuilder(), settings);
  }

  private static String serializeNodes(Vector<JsonNode> nodes, JsonBuilder builder, JsonSerializerOptions settings)
    throws QueryException
  {
    builder.setDelimiter(settings.delimiter);
    ArrayList<String> repeatedNames = new ArrayList();

    for (JsonNode json : nodes) {
      String valueText = json.value;
      int valueType = toFormatType(json.type);

      // Leaf arrays (type 1) and leaf objects (type 0) are wrapped in their brackets, so "1,2"
      // becomes "[1,2]" and blank text becomes "[]"; such leaves are therefore always written.
      if (json.children.size() == 0) {
        valueText = json.value.trim();
        if (json.type == 1) {
          if (!StringUtil.isNullOrEmpty(valueText)) {
            if (valueText.charAt(0) != '[') {
              valueText = "[" + valueText;
            }
            if (valueText.charAt(valueText.length() - 1) != ']')
              valueText = valueText + "]";
          }
          else {
            valueText = "[]";
          }

        }

        if (json.type == 0) {
          if (!StringUtil.isNullOrEmpty(valueText)) {
            if (valueText.charAt(0) != '{') {
              valueText = "{" + valueText;
            }
            if (valueText.charAt(valueText.length() - 1) != '}')
              valueText = valueText + "}";
          }
          else {
            valueText = "{}";
          }

        }

      }

      // A node is written if it has text, has attributes, or is an empty leaf while
      // includeEmptyValues is set; only then is its name counted for suffixes.
      if ((!StringUtil.isNullOrEmpty(valueText)) || ((settings.includeEmptyValues) && (json.children.size() <= 0)) || (json
        .attributes.size() > 0))
      {
        String indexSuffix = "";
        if (repeatedNames.contains(json.name)) {
          indexSuffix = indexSuffix(repeatedNames, json.name);
        }

        for (JsonAttribute property : json.attributes) {
          builder.addAttribute(stripIndexPrefix(json.path, settings.delimiter) + indexSuffix + "@" + property.name, property.value);
        }

        builder.addValue(stripIndexPrefix(json.path, settings.delimiter) + indexSuffix, valueText, valueType);

        repeatedNames.add(json.name);
      }

      if (json.children.size() > 0) {
        serializeNodes(json.children, builder, settings);
      }
    }

    if (settings.renderStrict) {
      return StringUtil.normalize(builder.toString());
    }
    return builder.toString();
  }

  /**
   * Unknown types fall back to STRING.
   */
  private static int toFormatType(int level) {
    switch (level)
    {
    case 1:
    case 0:
    case -1:
      return JsonLevel.RAW;
    case 2:
      return JsonLevel.STRING;
    case 3:
      return JsonLevel.NUMBER;
    case 4:
      return JsonLevel.BOOLEAN;
    case 5:
      return JsonLevel.NULL;
    }
    return JsonLevel.STRING;
  }

  /**
   * With delimiter '.', "a.[0]" becomes "a[0]".
   */
  private static String stripIndexPrefix(String fullName, char delimiter)
  {
    return StringUtil.replace(fullName, delimiter + "[", "[");
  }

  /**
   * Counts the earlier written siblings with the same name: the first "a" gets no suffix, the
   * second gets "[1]" and the third "[2]".
   */
  private static String indexSuffix(ArrayList<String> names, String name) {
    Integer renames = Integer.valueOf(0);

    for (String n : names) {
      if (n.equals(name)) {
        renames = Integer.valueOf(renames.intValue() + 1);
      }
    }

    return "[" + renames + "]";
  }
}

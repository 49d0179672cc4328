package VelroRia;

/**
 * The events of an {@link XmlParser}. Types: 1 document start, 2 document end, 3 element start,
 * 4 element end, 5 attribute, 6 text, 7 comment, 8 processing instruction. Documents and comments
 * are plain events; an element is a named event (at its end with its text); an attribute is a
 * detailed event (element, line, name=value, whether it is the element's last); text is a data
 * event (text, element depth, its UTF-8 bytes, the document's id, element, "", whether it is
 * white space alone); a processing instruction is a text event (data, line, target).
 */
public interface ParserCallback {

    /**
     * Types 1, 2 and 7.
     */
    void onEvent(int type, String text);

    /**
     * Types 3 and 4; the content comes with 4.
     */
    void onNamedEvent(int type, String name, String content);

    /**
     * Type 5, one call per attribute.
     */
    void onDetailedEvent(int type, String tagName, int line, String data, boolean isLastAttributeValue);

    /**
     * Type 6.
     */
    void onDataEvent(String data, int level, byte[] binary, String file, String tagName, String unused, boolean[] simple);

    /**
     * Type 8; position is the line.
     */
    void onTextEvent(String data, int position, String target);
}

/*
 * Runs a JDK SAX parse over a string, turns its callbacks into numbered events on the
 * ParserCallback, and gathers all character data into the returned text. Settings stored with put
 * are read back with number and flag inside parseToString, so they must be set before it is
 * called. An anonymous handler keeps a stack of open element names and a matching stack of text
 * buffers, and the depth of the name stack decides which element events are passed on. Any parse
 * failure, validation errors included, ends as XmlException code 300.
 */
package VelroRia;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Parses XML with the JDK's SAX parser and reports its events (see {@link ParserCallback}),
 * those of elements below StartLevel left out. Validating, it checks the document against its
 * DTD. External DTDs and entities are not read. TagOpener is the character that opens tags, '<' (60).
 */
class XmlParser extends EngineBase {

    private final ParserCallback callback;

    public XmlParser(ParserCallback callback, Object driver) {
        this.callback = callback;
    }

    public void setValidating(boolean validating) {
        put("Validating", validating);
    }

    public void setStartLevel(int level) {
        put("StartLevel", level);
    }

    public void setTagOpener(int character) {
        put("TagOpener", character);
    }

    /**
     * Parses the XML and answers its text: the character data of its elements, in order.
     */
    public String parseToString(String xml) {
        StringBuilder text = new StringBuilder();
        int startLevel = number("StartLevel");
        DefaultHandler2 handler = new DefaultHandler2() {
            private final Deque<String> elements = new ArrayDeque<>();
            private final Deque<StringBuilder> contents = new ArrayDeque<>();
            private Locator locator;

            // The root has depth 1, so StartLevel 2 leaves out the root's start, attribute, end
            // and data events but reports those of its children, while 0 or 1 reports every
            // element.
            private boolean reported() {
                return elements.size() >= startLevel;
            }

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startDocument() {
                callback.onEvent(1, "");
            }

            @Override
            public void endDocument() {
                callback.onEvent(2, "");
            }

            @Override
            public void startElement(String uri, String local, String name, Attributes attributes) {
                elements.push(name);
                contents.push(new StringBuilder());
                // Testing after the push here and before the pop in endElement gives both the same
                // depth, so an element's start and end events are reported together or not at all.
                if (reported()) {
                    callback.onNamedEvent(3, name, "");
                    for (int i = 0; i < attributes.getLength(); i++) {
                        callback.onDetailedEvent(5, name, locator.getLineNumber(),
                                attributes.getQName(i) + "=" + attributes.getValue(i), i == attributes.getLength() - 1);
                    }
                }
            }

            @Override
            public void endElement(String uri, String local, String name) {
                // This buffer holds only text directly inside the element: for <a>x<b>y</b>z</a>
                // the end event of a carries "xz" and that of b carries "y".
                String content = contents.pop().toString();
                if (reported()) {
                    callback.onNamedEvent(4, name, content);
                }
                elements.pop();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                String data = new String(ch, start, length);
                // All character data goes into the returned text whatever its depth, so StartLevel
                // filters events but not the result.
                text.append(data);
                contents.peek().append(data);
                if (reported()) {
                    callback.onDataEvent(data, elements.size(), data.getBytes(StandardCharsets.UTF_8), locator.getSystemId(),
                            elements.peek(), "", new boolean[] { data.isBlank() });
                }
            }

            @Override
            public void comment(char[] ch, int start, int length) {
                // Comments arrive only because the handler is also registered as the lexical
                // handler below, and they are reported at any depth.
                callback.onEvent(7, new String(ch, start, length));
            }

            @Override
            public void processingInstruction(String target, String data) {
                callback.onTextEvent(data, locator.getLineNumber(), target);
            }

            @Override
            public void error(SAXParseException e) throws SAXParseException {
                // The default error method ignores recoverable errors such as validation failures;
                // rethrowing makes them end the parse.
                throw e;
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(flag("Validating"));
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            javax.xml.parsers.SAXParser parser = factory.newSAXParser();
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            parser.parse(new InputSource(new StringReader(xml)), handler);
        } catch (SAXParseException e) {
            throw new XmlException(300, "Line " + e.getLineNumber() + ": " + e.getMessage());
        } catch (Exception e) {
            throw new XmlException(300, "The XML could not be parsed: " + e.getMessage());
        }
        return text.toString();
    }
}

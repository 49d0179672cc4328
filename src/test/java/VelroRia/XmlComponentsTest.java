/*
 * Tests three parts of the XML library: a transform pipe that canonicalizes XML text or bytes, a
 * parser adapter that forwards parse events to a listener, and a path matcher that checks nodes
 * against slash-separated paths. The pipe tests chain an XML processor and a transform processor,
 * then compare the output with known canonical forms for each algorithm name. The parser test
 * records every listener call through a dynamic proxy and checks the events that were recorded.
 * The matcher test feeds parent and child pairs with update and reads matches after each one.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class XmlComponentsTest {

    /**
     * The sample has its namespace declarations and attributes out of order, an XML declaration,
     * an empty-element tag, a comment, a prefixed element and a single-quoted entity value, so
     * every canonical rule it needs leaves a visible trace in the output.
     */
    private static final String XML = "<?xml version=\"1.0\"?>\n<doc xmlns:b=\"http://b\" xmlns=\"http://a\" z=\"2\" a=\"1\">"
            + "<e/><!-- note --><b:f Id=\"x\" y='&quot;'>t</b:f></doc>";

    /**
     * Builds a new pipe on each call, so no processor or input carries over from one algorithm to
     * the next.
     */
    private static String canonical(String algorithm, String xml) {
        XmlTransformPipe pipe = new XmlTransformPipe();
        pipe.addXmlProcessor("UTF-8", 0);
        pipe.addTransformProcessor(algorithm, "", false, false, "");
        pipe.setInputString(xml);
        return pipe.getOutput();
    }

    @Test
    void pipeCanonicalizes() {
        String body = "<e></e><b:f Id=\"x\" y=\"&quot;\">t</b:f></doc>";
        // In canonical form the declaration is dropped, namespace declarations come before
        // attributes and both are sorted, the empty element becomes a start and end pair, and the
        // comment is removed.
        assertEquals("<doc xmlns=\"http://a\" xmlns:b=\"http://b\" a=\"1\" z=\"2\">" + body, canonical("C14N", XML));
        // substring(7) drops the seven characters of "<e></e>", so the comment kept by the
        // COMMENTS variant sits right after that element.
        assertEquals("<doc xmlns=\"http://a\" xmlns:b=\"http://b\" a=\"1\" z=\"2\"><e></e><!-- note -->" + body.substring(7),
                canonical("C14N_COMMENTS", XML));
        // Exclusive canonicalization moves xmlns:b down to b:f, the first element that uses the
        // prefix, and drops it from doc.
        assertEquals("<doc xmlns=\"http://a\" a=\"1\" z=\"2\"><e></e><b:f xmlns:b=\"http://b\" Id=\"x\" y=\"&quot;\">t</b:f></doc>",
                canonical("EXC_C14N", XML));
        assertEquals(canonical("C14N", XML), canonical("C14N11", XML));

        XmlTransformPipe pipe = new XmlTransformPipe();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // With the logger at level 1, the pipe writes each processor's input to the log stream,
        // which the assertions below search.
        pipe.setLogger(new ComponentImpl(new PrintStream(log, true), 1));
        pipe.addXmlProcessor("ISO-8859-1", 0);
        // The "#x" argument makes the output only the element whose Id is x.
        pipe.addTransformProcessor("EXC_C14N_COMMENTS", "#x", false, false, "");
        pipe.setInputStream(new ByteArrayInputStream("<r><s Id=\"x\">\u00e9</s></r>".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        assertEquals("<s Id=\"x\">\u00e9</s>", pipe.getOutput());
        assertTrue(log.toString().contains("Input for processor 1:"), log.toString());
        assertTrue(log.toString().contains("<r><s Id=\"x\">"));
        pipe.reset();
        pipe.addXmlProcessor("ISO-8859-1", 0);
        pipe.addTransformProcessor("C14N", "", false, false, "");
        pipe.setInputStream(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><p>caf\u00e9 \u00a9</p>"
                .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        assertEquals("<p>caf\u00e9 \u00a9</p>", pipe.getOutput());

        pipe.reset();
        pipe.addXmlProcessor("", 0);
        pipe.addTransformProcessor("C14N", "", false, false, "");
        // The input comes in two chunks. The true flag marks the last chunk, and the text only
        // parses once both are joined.
        pipe.setInput("<a b='1'", false);
        pipe.setInput("/>", true);
        assertEquals("<a b=\"1\"></a>", pipe.getOutput());

        // An unknown algorithm is rejected as soon as it is added, with code 602. Mismatched tags
        // fail only when the output is read.
        XmlException e = assertThrows(XmlException.class, () -> new XmlTransformPipe().addTransformProcessor("SHA1", "", false, false, ""));
        assertEquals(602, e.getCode());
        assertThrows(XmlException.class, () -> canonical("C14N", "<a><b></a>"));
    }

    @Test
    void parserEventsReachTheListener() {
        List<String> events = new ArrayList<>();
        // The proxy records each call as the method name plus its arguments, so no listener method
        // has to be written out.
        ParserListener listener = (ParserListener) Proxy.newProxyInstance(ParserListener.class.getClassLoader(),
                new Class<?>[] { ParserListener.class }, (p, m, a) -> {
                    events.add(m.getName() + Arrays.deepToString(a));
                    return null;
                });
        ParserAdapter adapter = new ParserAdapter(listener);
        // The result joins the character data, "hi" and " there", and leaves out the comment and
        // the processing instruction.
        assertEquals("hi there", adapter.parseText("<r a=\"1\" b=\"2\"><!--c--><s>hi</s><?pi x?> there</r>"));
        assertTrue(events.contains("onNamedEvent[3, r, ]"));
        // The final boolean is false for the first attribute and true for the last one, b.
        assertTrue(events.contains("onDetailedEvent[5, r, 1, a=1, false]"));
        assertTrue(events.contains("onDetailedEvent[5, r, 1, b=2, true]"));
        assertTrue(events.contains("onEvent[7, c]"));
        assertTrue(events.contains("onNamedEvent[4, s, hi]"));
        assertTrue(events.contains("onTextEvent[x, 1, pi]"));
        assertTrue(events.contains("onDataEvent[hi, 2, [104, 105], null, s, , [false]]"));
        assertEquals("onEvent[2, ]", events.get(events.size() - 1));

        // A parse failure comes out unchecked, as an XmlRuntimeException that wraps an
        // XmlException with code 300.
        XmlRuntimeException e = assertThrows(XmlRuntimeException.class, () -> new ParserAdapter().parseText("<r><s></r>"));
        assertEquals(300, ((XmlException) e.getCause()).getCode());
    }

    @Test
    void pathsMatchNodes() {
        PathMatcher matcher = new PathMatcher();
        PathNode a = new PathNode("a"), b = new PathNode("b"), c = new PathNode("c"), x = new PathNode("x"), c2 = new PathNode("c");
        c.setAttribute("id", "1");
        assertEquals(0, matcher.parse("a/b/c"));
        assertEquals("a/b/c", matcher.getPath());
        // update(parent, child) moves the matcher one step along the path. Only c, reached through
        // a and b, matches; c2, reached through a and x, does not.
        matcher.update(null, a);
        assertFalse(matcher.matches(a));
        matcher.update(a, b);
        assertFalse(matcher.matches(b));
        matcher.update(b, c);
        assertTrue(matcher.matches(c));
        matcher.update(a, x);
        assertFalse(matcher.matches(x));
        matcher.update(x, c2);
        assertFalse(matcher.matches(c2));
        // A leading slash anchors the path at the root, so a/x does not match /a/b.
        assertEquals(0, matcher.parse("/a/b"));
        matcher.update(null, a);
        matcher.update(a, x);
        assertFalse(matcher.matches(x));

        // A single name matches any node with that name, whatever its ancestors.
        assertEquals(0, matcher.parse("c"));
        assertTrue(matcher.matches(c2) && !matcher.matches(x));
        // "@id" matches only nodes that carry an id attribute, and "@*" matches nodes with any
        // attribute. c2 has none, so it fails both.
        assertEquals(0, matcher.parse("@id"));
        assertTrue(matcher.matches(c) && !matcher.matches(c2));
        assertEquals(0, matcher.parse("@*"));
        assertTrue(matcher.matches(c) && !matcher.matches(c2));
        // An empty path parses and matches any node.
        assertEquals(0, matcher.parse(""));
        assertTrue(matcher.matches(x));

        // A bare "*" gives code 1; a space or a bare "@" gives code 2. After a failed parse, not
        // even c matches.
        assertEquals(1, matcher.parse("*"));
        assertEquals(2, matcher.parse("a b"));
        assertEquals(2, matcher.parse("a/b c"));
        assertEquals(2, matcher.parse("@"));
        assertFalse(matcher.matches(c));
    }
}

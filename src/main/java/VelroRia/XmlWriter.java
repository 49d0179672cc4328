/*
 * Builds XML text piece by piece, sending each piece as UTF-8 bytes to the output stream if one is
 * set, otherwise appending it to a StringBuilder that getOutput returns. A stack of open element
 * names lets endElement and close emit matching end tags in reverse order, and a pending flag
 * keeps the latest start tag open so attributes can still be appended to it.
 */
package VelroRia;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML element by element, to an output stream when it has one, else to its own text.
 * Options: IncludeXMLDeclaration (default true), CloseStream (close the stream on close).
 */
public class XmlWriter {

    private final StringBuilder output = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<>();
    private OutputStream stream;
    private boolean declaration = true;
    private boolean closeStream;
    private boolean tagPending;

    public void setOption(String option) {
        String[] pair = option.split("=", 2);
        // An option without "=" or with any value other than "true" (case ignored) sets false, and
        // unknown option names are ignored.
        boolean value = pair.length > 1 && Boolean.parseBoolean(pair[1].trim());
        if (pair[0].trim().equalsIgnoreCase("IncludeXMLDeclaration")) {
            declaration = value;
        } else if (pair[0].trim().equalsIgnoreCase("CloseStream")) {
            closeStream = value;
        }
    }

    public void setOutputStream(OutputStream stream) {
        this.stream = stream;
    }

    public void startElement(String name, String namespace) {
        if (declaration && output.length() == 0 && open.isEmpty()) {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        closePendingTag();
        write("<" + name);
        open.push(name);
        // The start tag stays unterminated here: writeAttribute belongs only now, before any text
        // or child element closes the tag with ">".
        tagPending = true;
    }

    public void writeAttribute(String name, String namespace, String value) {
        write(" " + name + "=\"" + escape(value == null ? "" : value).replace("\"", "&quot;") + "\"");
    }

    public void writeText(String text) {
        closePendingTag();
        write(escape(text == null ? "" : text));
    }

    public void writeElement(String name, String namespace, String text) {
        startElement(name, namespace);
        writeText(text);
        endElement();
    }

    public void endElement() {
        String name = open.pop();
        if (tagPending) {
            // An element ended with nothing written inside becomes self-closing: startElement("a")
            // then endElement gives "<a/>", while writeElement("a", null, "") gives "<a></a>"
            // because writeText has already closed the tag.
            write("/>");
            tagPending = false;
        } else {
            write("</" + name + ">");
        }
    }

    /**
     * Ends the open elements and flushes (or closes) the stream.
     */
    public void close() throws IOException {
        while (!open.isEmpty()) {
            endElement();
        }
        if (stream != null) {
            stream.flush();
            if (closeStream) {
                stream.close();
            }
        }
    }

    public String getOutput() {
        return output.toString();
    }

    private void closePendingTag() {
        if (tagPending) {
            write(">");
            tagPending = false;
        }
    }

    private void write(String text) {
        if (stream == null) {
            output.append(text);
            return;
        }
        try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first so that the entities added after it are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

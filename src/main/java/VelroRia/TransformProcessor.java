package VelroRia;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An {@link XmlProcessor} that canonicalizes its XML (Apache Santuario): algorithm 0 C14N, 1
 * C14N with comments, 2 exclusive C14N, 3 with comments, 4 C14N 1.1, 5 with comments. A
 * reference "#id" takes the element of that Id alone; IncludePrefix is the exclusive
 * algorithms' list of namespace prefixes kept as in inclusive C14N.
 */
class TransformProcessor extends XmlProcessor {

    /**
     * The index is setAlgorithm's value, so the order of this array fixes the numbers 0 to 5.
     */
    private static final String[] ALGORITHMS = { Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS,
            Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS,
            Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS, Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS,
            Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS };

    static {
        // Santuario must be initialized before Canonicalizer.getInstance can find any algorithm.
        org.apache.xml.security.Init.init();
    }

    private String reference = "";
    private int algorithm;
    private boolean inclusive;
    private boolean encodingExpected;
    private String includePrefix = "";
    private boolean readingFiles;

    public TransformProcessor(Object owner, Object sync) {
        super(owner, sync);
    }

    public void setReference(String reference) {
        // Null is stored as "", which means the whole document.
        this.reference = reference == null ? "" : reference;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public void setInclusive(boolean inclusive) {
        this.inclusive = inclusive;
    }

    public void setEncodingExpected(boolean encodingExpected) {
        this.encodingExpected = encodingExpected;
    }

    public void setIncludePrefix(String prefixes) {
        // Null is stored as "", so no prefix list is passed.
        this.includePrefix = prefixes == null ? "" : prefixes;
    }

    public void setReadingFiles(boolean readingFiles) {
        this.readingFiles = readingFiles;
    }

    @Override
    protected String transform(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // FEATURE_SECURE_PROCESSING makes the parser apply its processing limits to untrusted
            // input.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            Node node = document;
            // Only a reference starting with # selects an element; any other reference
            // canonicalizes the whole document.
            if (reference.startsWith("#")) {
                node = findById(document.getDocumentElement(), reference.substring(1));
                if (node == null) {
                    throw new XmlException(603, "No element has the Id " + reference.substring(1) + ".");
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An algorithm outside 0 to 5 throws here and is reported as error 604.
            Canonicalizer canonicalizer = Canonicalizer.getInstance(ALGORITHMS[algorithm]);
            // Only the exclusive algorithms use the prefix list, which is why it is passed only
            // when set.
            if (includePrefix.isEmpty()) {
                canonicalizer.canonicalizeSubtree(node, out);
            } else {
                canonicalizer.canonicalizeSubtree(node, includePrefix, out);
            }
            // Canonical XML is defined as UTF-8, so it is decoded that way.
            return out.toString(StandardCharsets.UTF_8);
        } catch (XmlException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlException(604, "The XML could not be canonicalized: " + e.getMessage());
        }
    }

    /**
     * The search is depth-first in document order, so the first element with the Id wins. Each
     * element is checked for Id, then ID, then id.
     */
    private static Element findById(Element element, String id) {
        for (String name : new String[] { "Id", "ID", "id" }) {
            if (id.equals(element.getAttribute(name))) {
                return element;
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element found = findById((Element) child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

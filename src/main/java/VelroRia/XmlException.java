package VelroRia;

/**
 * An error of the XML components, with its code.
 */
public class XmlException extends RuntimeException {

    private final int code;

    /**
     * XmlParser throws code 300 and XmlProcessor code 601.
     */
    public XmlException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

package VelroRia;

/**
 * A {@link XmlException} as the parser adapter throws it to its caller.
 */
public class XmlRuntimeException extends RuntimeException {

    public XmlRuntimeException(XmlException cause) {
        // Keeps the XmlException as cause, so its code stays reachable through getCause.
        super(cause.getMessage(), cause);
    }
}

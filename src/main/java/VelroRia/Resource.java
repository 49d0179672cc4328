package VelroRia;

import java.util.Vector;

/**
 * A resource of the driver's resource tree: its children, its messages by type and its keys.
 */
public interface Resource {

    Resource getChild(String urlFragment, boolean serverSide);

    String getMessage(String messageType, boolean serverSide);

    void setMessage(String messageType, String message);

    Vector listKeys(String uri, boolean contentful);
}

/*
 * Exposes info, error and warning messages as a resource node that answers every child lookup with
 * itself. Setting a message stores it and forwards it, tagged with the owner connection's id, to a
 * log sink taken lazily from the owner.
 */
package VelroRia;

import java.util.Vector;

class LogMessageStore extends ResourceNode
{
  public static String logSuffix = "_log";
  LogSink logSink = null;
  ResourceOpener owner = null;

  String infoMessage = "";
  String errorMessage = "" ;
  String warningMessage = "";

  public LogMessageStore(ResourceOpener opener)
  {
    this.name = logSuffix;
    this.owner = opener;
  }

  @Override
  public Resource getChild(String urlFragment, boolean serverSide)
  {
    return this;
  }

  @Override
  public String getMessage(String messageType, boolean isServerSide)
  {
    // Type names match case-insensitively, and any other type returns null.
    if (messageType.toLowerCase().equals("info"))
    {
      return this.infoMessage;
    }if (messageType.toLowerCase().equals("error"))
    {
      return this.errorMessage;
    }if (messageType.toLowerCase().equals("warning"))
    {
      return this.warningMessage;
    }
    return null;
  }

  @Override
  public void setMessage(String messageType, String message)
  {
    // The sink is fetched on each call until the owner has one; while there is none, the message
    // is neither stored nor logged.
    if (this.logSink == null) {
      this.logSink = this.owner.logSink;
    }

    if (this.logSink != null)
    {
      if (messageType.toLowerCase().equals("info"))
      {
        this.infoMessage = message;
        this.logSink.log(this.owner.connection.id, "info", message);
      }
      else if (messageType.toLowerCase().equals("error"))
      {
        this.errorMessage = message;
        this.logSink.log(this.owner.connection.id, "error", message);
      }
      else if (messageType.toLowerCase().equals("warning"))
      {
        this.warningMessage = message;
        this.logSink.log(this.owner.connection.id, "warning", message);
      }
    }
  }

  @Override
  public Vector listKeys(String uri, boolean contentful)
  {
    // Returns the same three keys in this order, whatever the arguments.
    Vector keys = new Vector();

    keys.add("error");
    keys.add("info");
    keys.add("warning");

    return keys;
  }
}

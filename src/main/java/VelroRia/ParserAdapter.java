package VelroRia;

/**
 * Receives callbacks from an XmlParser and forwards them to an optional
 * listener; also exposes the parser's text parsing.
 */
public class ParserAdapter
  implements ParserCallback {

  public ParserAdapter ()
  {
    // With no listener, every callback is dropped.
    this((ParserListener) null);
  }

  public ParserAdapter (ParserListener parser) {
      this(parser, null);
  }

  /**
   * Creates the adapter and the wrapped parser; the parser reports to
   * saxDriver, or to this adapter when saxDriver is null.
   */
  public ParserAdapter (ParserListener parser, Object saxDriver)
  {
      handler = parser;

    try {
        // Parse callbacks always come to this adapter first; saxDriver replaces only the parser's
        // second target.
        this.parser = new XmlParser(this, (saxDriver != null)?
		    saxDriver: this);
        this.parser.configuring = true;
        this.parser.setValidating(false);
        this.parser.setStartLevel(0);
        this.parser.setTagOpener(60);
    } catch (XmlException ex) {
        // Configuration errors are ignored.
    }
    // Runs even after a configuration error, so the flag is not left set.
    this.parser.configuring = false;
  }

  /**
   * The checked XmlException is rethrown unchecked, with the original as its cause.
   */
  public String parseText(String strXML)   {
      try{ return parser.parseToString(strXML);
      }catch(XmlException e){

        throw new XmlRuntimeException(e);
      }
  }

  @Override
  public void onEvent(int nType, String strText){
    // Callbacks are passed on unchanged only when a listener is set.
    if(handler != null)
       handler.onEvent(nType, strText);
  }

  @Override
  public void onNamedEvent (int nType,
		                   String strName,
			               String strContent)
  {
      if(handler != null)
          handler.onNamedEvent(nType, strName, strContent);
  }

  @Override
  public void onDetailedEvent(int nEventType, String strTagName, int nLine,
                            String strData, boolean isLastAttributeValue){
      if(handler != null)
          handler.onDetailedEvent(nEventType, strTagName, nLine, strData, isLastAttributeValue);
  }

  @Override
  public void onDataEvent(String data, int nLevel, byte[] bBinary, String strFile, String strTagName, String strDummy, boolean bSimple[])
  {
      if(handler != null)
          handler.onDataEvent(data, nLevel, bBinary, strFile, strTagName, strDummy, bSimple);
  }

  @Override
  public void onTextEvent (String patch, int nPos, String region) {
       if(handler != null)
          handler.onTextEvent(patch, nPos, region);
  }

  private XmlParser parser = null;
  private ParserListener   handler = null;
}

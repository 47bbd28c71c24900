package net.fenvonex.api.processing;

/**
 * Wraps the request XML in a RequestEnvelope element whose first child, SecurityInfo, holds the
 * security info as attributes:
 * 
 * <pre>
 * &lt;RequestEnvelope&gt;
 *   &lt;SecurityInfo endpoint="..." accountKey="..." timestamp="..." random="..."/&gt;
 *   ...the request XML...
 * &lt;/RequestEnvelope&gt;</pre>
 */
final class DefaultXmlRequestWrapper implements XmlRequestWrapper
{
  private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  private final boolean addXmlDeclaration;

  /**
   * @param addXmlDeclaration whether the wrapped XML starts with an XML declaration (UTF-8).
   */
  DefaultXmlRequestWrapper(boolean addXmlDeclaration)
  {
    this.addXmlDeclaration = addXmlDeclaration;
  }

  public String getWrappedXml(String xml, RequestSecurityInfo securityInfo)
  {
    Check.notNull(xml, "xml");
    Check.notNull(securityInfo, "securityInfo");

    XmlElement envelope = new XmlElement("RequestEnvelope");
    envelope.newChild("SecurityInfo")
        .addAttribute("endpoint", DefaultRequestToXml.escape(securityInfo.endpoint()))
        .addAttribute("accountKey", DefaultRequestToXml.escape(securityInfo.accountKey().toString()))
        .addAttribute("timestamp", DefaultRequestToXml.escape(securityInfo.timestamp()))
        .addAttribute("random", DefaultRequestToXml.escape(securityInfo.random()));
    envelope.addXmlStringAsChild(xml);

    StringBuilder sB = new StringBuilder();
    if (addXmlDeclaration)
      sB.append(XML_DECLARATION);
    envelope.appendXmlString(sB);
    return sB.toString();
  }
}

package net.fenvonex.api.processing;

/**
 * <p>Wraps request XML in security info, like the endpoint, the account key,
 * the timestamp and a random value.  To be used by request/response
 * processing classes,
 * e.g. {@link net.fenvonex.api.processing.XmlHttpRequestProcessor}.</p>
 */
public interface XmlRequestWrapper {
  /**
   * <p>Returns the given XML wrapped in security-related XML built from the
   * given security info.</p>
   */
  String getWrappedXml(String xml, RequestSecurityInfo securityInfo);
}

package net.fenvonex.api.processing;

import net.fenvonex.api.Request;

/**
 * Converts a request object into the XML text that is sent to the API server (before it is wrapped
 * in security info).
 */
public interface RequestToXml {
  /**
   * @throws IllegalArgumentException if the type of the request (or of a part of it) is not
   *     supported.
   */
  String getXml(Request request);
}

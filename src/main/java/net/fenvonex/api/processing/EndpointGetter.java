package net.fenvonex.api.processing;

import net.fenvonex.api.Request;

/**
 * Gives the URL that a request is sent to (and that is signed with it).
 */
public interface EndpointGetter {
  String getEndpoint(Request request);
}

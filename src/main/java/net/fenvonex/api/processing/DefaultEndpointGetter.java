/*
 * Returns the one endpoint URL fixed at construction for every request; the URL must be non-null
 * and non-empty, and the request is only checked for null.
 */
package net.fenvonex.api.processing;

import net.fenvonex.api.Request;

/**
 * Gets the always-the-same endpoint specified in the constructor.
 * 
 */
final class DefaultEndpointGetter implements EndpointGetter
{
  private final String endpointUrl;

  public DefaultEndpointGetter(String endpointUrl)
  {
    Check.notNullOrEmpty(endpointUrl, "endpointUrl");

    this.endpointUrl = endpointUrl;
  }

  public String getEndpoint(Request request)
  {
    Check.notNull(request, "request");

    return endpointUrl;
  }
}

package net.fenvonex.api.processing;

import net.fenvonex.api.TransportException;

/**
 * Sends an {@link HttpRequest} and gives back the stream of the response body. The caller closes
 * the returned stream.
 */
public interface HttpRequestDispatcher {
  HttpResponseStream dispatch(HttpRequest request) throws TransportException;
}

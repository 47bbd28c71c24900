package net.fenvonex.api;

/**Turns a {@link Request} into the {@link Response} that the API gives for
 * it.
 * <p>This interface is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public interface RequestProcessor {

  /**
   * A failure reported by the API comes back as a {@link FailureResponse}; a problem in getting
   * the request there or the response back throws TransportException.
   */
  Response process(Request request) throws TransportException;

}

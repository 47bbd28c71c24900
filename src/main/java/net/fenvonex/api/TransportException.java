package net.fenvonex.api;

/**Thrown when a request or its response cannot be carried between this
 * client and the API server: the server is unreachable, answers with an HTTP
 * error, or sends something that cannot be read as the expected response.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public class TransportException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TransportException(String message) {
    super(message);
  }

  public TransportException(String message, Throwable cause) {
    super(message, cause);
  }

}

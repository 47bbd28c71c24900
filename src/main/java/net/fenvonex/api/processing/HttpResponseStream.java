package net.fenvonex.api.processing;

import java.io.IOException;
import java.io.InputStream;

import net.fenvonex.api.TransportException;

/**
 * The stream of an HTTP response body, as returned by an {@link HttpRequestDispatcher}.
 */
public abstract class HttpResponseStream {
  private final InputStream stream;

  protected HttpResponseStream(InputStream stream) {
    Check.notNull(stream, "stream");
    this.stream = stream;
  }

  public InputStream stream() {
    return stream;
  }

  /**
   * Closes the stream; a failure to close becomes a TransportException.
   */
  public void close() throws TransportException {
    try {
      stream.close();
    } catch (IOException e) {
      throw new TransportException("Problem closing the response stream", e);
    }
  }
}

package net.fenvonex.api;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**The base class of every response that can come back from the fenvonex.net
 * API.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public abstract class Response implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ResponseMetadata metadata;

  protected Response(ResponseMetadata metadata) {
    this.metadata = _checkMetadata(metadata);
  }

  /**The metadata (e.g. the rate limit) that came back with this response.
   * @return The metadata that came back with this response, never null.
   */
  public ResponseMetadata metadata() {
    return metadata;
  }

  protected static ResponseMetadata _checkMetadata(ResponseMetadata metadata) {
    if (metadata == null) {
      throw new NullPointerException("metadata cannot be null.");
    }
    return metadata;
  }

  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    if (metadata == null) {
      throw new InvalidObjectException("metadata cannot be null.");
    }
  }

}

/*
 * Pairs the response metadata, checked by the Response superclass, with a required Failure.
 * Equality and hashing combine both fields, and toString shows the failure code, its message and
 * the rate limit.
 */
package net.fenvonex.api;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;

/**The response the API gives when it fails a whole request.
 * <p>Instances of this class are immutable.</p>
 */
public final class FailureResponse extends Response {

  private static final long serialVersionUID = 1L;

  private final Failure failure;

  /**
   * super(metadata) runs first and rejects null metadata, so a null failure is only detected after
   * that check has passed.
   */
  public FailureResponse(ResponseMetadata metadata, Failure failure) {
    super(metadata);
    if (failure == null) {
      throw new NullPointerException("failure cannot be null.");
    }
    this.failure = failure;
  }

  public Failure failure() {
    return failure;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof FailureResponse)) return false;
    final FailureResponse castedObj = (FailureResponse) other;
    return metadata().equals(castedObj.metadata())
        && failure.equals(castedObj.failure);
  }

  @Override
  public int hashCode() {
    return 31 * metadata().hashCode() + failure.hashCode();
  }

  @Override
  public String toString() {
    // Gives, for example, "FailureResponse[LocationNotRecognized: <message>, RateLimit[... request
    // units available]]".
    return "FailureResponse[" + failure.code() + ": " + failure.message()
        + ", " + metadata().rateLimit() + "]";
  }

  /**
   * Only the failure is rechecked here; the metadata field belongs to Response, whose own
   * readObject checks it.
   */
  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    if (failure == null) {
      throw new InvalidObjectException("failure cannot be null.");
    }
  }

}

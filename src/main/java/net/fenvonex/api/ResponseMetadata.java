/*
 * Carries the required RateLimit of a response. Equality, hashing and toString all delegate to
 * that one field, and null is refused both on construction and after deserialization.
 */
package net.fenvonex.api;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**Information that comes back with every response: at present the rate
 * limit.
 * <p>Instances of this class are immutable.</p>
 */
public final class ResponseMetadata implements Serializable {

  private static final long serialVersionUID = 1L;

  private final RateLimit rateLimit;

  /**
   * A null rate limit throws NullPointerException, so rateLimit() never returns null for a
   * constructed instance.
   */
  public ResponseMetadata(RateLimit rateLimit) {
    if (rateLimit == null) {
      throw new NullPointerException("rateLimit cannot be null.");
    }
    this.rateLimit = rateLimit;
  }

  public RateLimit rateLimit() {
    return rateLimit;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ResponseMetadata)) return false;
    return rateLimit.equals(((ResponseMetadata) other).rateLimit);
  }

  @Override
  public int hashCode() {
    // Delegating to the rate limit's hash keeps this consistent with equals, which compares only
    // that field.
    return rateLimit.hashCode();
  }

  @Override
  public String toString() {
    return "ResponseMetadata[" + rateLimit + "]";
  }

  /**
   * Rechecks the null rule that defaultReadObject would otherwise let through, failing with
   * InvalidObjectException.
   */
  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    if (rateLimit == null) {
      throw new InvalidObjectException("rateLimit cannot be null.");
    }
  }

}

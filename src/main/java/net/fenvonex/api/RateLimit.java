/*
 * Wraps a count of request units that may not be negative. The count is also the hash code, and
 * the non-negative rule is enforced both in the constructor and after deserialization.
 */
package net.fenvonex.api;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**The request units left to an account key in the current minute, as the
 * API reported them with a response.
 * <p>Instances of this class are immutable.</p>
 */
public final class RateLimit implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int requestUnitsAvailable;

  /**
   * Zero is accepted; any negative count throws IllegalArgumentException with the rejected value
   * in its message.
   */
  public RateLimit(int requestUnitsAvailable) {
    if (requestUnitsAvailable < 0) {
      throw new IllegalArgumentException("requestUnitsAvailable ("
          + requestUnitsAvailable + ") cannot be negative.");
    }
    this.requestUnitsAvailable = requestUnitsAvailable;
  }

  public int requestUnitsAvailable() {
    return requestUnitsAvailable;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof RateLimit)) return false;
    return requestUnitsAvailable
        == ((RateLimit) other).requestUnitsAvailable;
  }

  @Override
  public int hashCode() {
    // Equal counts give equal hashes, e.g. 250 units hashes to 250, which keeps hashCode
    // consistent with equals.
    return requestUnitsAvailable;
  }

  @Override
  public String toString() {
    return "RateLimit[" + requestUnitsAvailable + " request units available]";
  }

  /**
   * The rule is rechecked because defaultReadObject skips the constructor; a negative count in the
   * stream becomes an InvalidObjectException.
   */
  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    if (requestUnitsAvailable < 0) {
      throw new InvalidObjectException("requestUnitsAvailable cannot be"
          + " negative.");
    }
  }

}

/*
 * Holds a failure code and a message for people. The code must be non-null and non-empty, while
 * the message only has to be non-null. Equality and hashing use both fields, and deserialization
 * re-applies the constructor's rules.
 */
package net.fenvonex.api;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**The reason the API gave for failing a request (or a part of one): a code
 * such as "LocationNotRecognized" and a message for people.
 * <p>Instances of this class are immutable.</p>
 */
public final class Failure implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String code;
  private final String message;

  /**
   * A null code or message throws NullPointerException, and an empty code throws
   * IllegalArgumentException; an empty message is accepted.
   */
  public Failure(String code, String message) {
    if (code == null) {
      throw new NullPointerException("code cannot be null.");
    } else if (code.length() == 0) {
      throw new IllegalArgumentException("code cannot be the empty string.");
    }
    if (message == null) {
      throw new NullPointerException("message cannot be null.");
    }
    this.code = code;
    this.message = message;
  }

  public String code() {
    return code;
  }

  public String message() {
    return message;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Failure)) return false;
    final Failure castedObj = (Failure) other;
    return code.equals(castedObj.code) && message.equals(castedObj.message);
  }

  @Override
  public int hashCode() {
    // Combines both fields so that failures sharing a code but differing in message usually hash
    // apart.
    return 31 * code.hashCode() + message.hashCode();
  }

  @Override
  public String toString() {
    return "Failure[" + code + ": " + message + "]";
  }

  /**
   * defaultReadObject fills the fields without going through the constructor. The rules are
   * therefore checked again here, and a stream that breaks them fails with InvalidObjectException.
   */
  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    if (code == null || code.length() == 0 || message == null) {
      throw new InvalidObjectException("code and message are required.");
    }
  }

}

package net.fenvonex.api;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**The public key that identifies an account to the API. It is sent with every
 * request; the {@link SecurityKey} that belongs to it is not.
 * <p>Instances of this class are immutable.</p>
 */
public final class AccountKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String key;

  public AccountKey(String key) {
    checkKey(key);
    this.key = key;
  }

  static void checkKey(String key) {
    if (key == null) {
      throw new NullPointerException("key cannot be null.");
    } else if (key.trim().length() == 0) {
      throw new IllegalArgumentException(
          "key cannot be empty or all whitespace.");
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof AccountKey)) return false;
    return key.equals(((AccountKey) other).key);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  /**Returns the key itself.
   * @return The key.
   */
  @Override
  public String toString() {
    return key;
  }

  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    try {
      checkKey(key);
    } catch (RuntimeException e) {
      throw new InvalidObjectException(e.getMessage());
    }
  }

}

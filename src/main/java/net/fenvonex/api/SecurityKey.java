package net.fenvonex.api;

import java.nio.charset.Charset;

/**The secret key that signs the requests of an account. It never leaves this
 * client, and {@link #toString()} does not show it.
 * <p>Instances of this class are immutable.</p>
 */
public final class SecurityKey {

  private final String key;

  public SecurityKey(String key) {
    AccountKey.checkKey(key);
    this.key = key;
  }

  /**Returns a new array holding the UTF-8 bytes of the key.
   * @return The UTF-8 bytes of the key.
   */
  public byte[] getBytes() {
    return key.getBytes(Charset.forName("UTF-8"));
  }

  @Override
  public String toString() {
    return "SecurityKey[hidden]";
  }

}

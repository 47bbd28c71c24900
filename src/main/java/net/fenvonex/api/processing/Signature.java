package net.fenvonex.api.processing;

/**
 * The bytes of a signature and the name of the method that made them (e.g. "HmacSHA256").
 */
public final class Signature {
  private final byte[] bytes;
  private final String method;

  public Signature(byte[] bytes, String method) {
    Check.notNull(bytes, "bytes");
    Check.notNullOrEmpty(method, "method");
    this.bytes = bytes.clone();
    this.method = method;
  }

  /**
   * Returns a copy, so the signature can't be changed through it.
   */
  public byte[] getBytes() {
    return bytes.clone();
  }

  public String method() {
    return method;
  }
}

package net.fenvonex.api.processing;

/**
 * Text that encodes bytes, with the name of the encoding used (e.g. "base64").
 */
public final class EncodedString {
  private final String encoding;
  private final String encoded;

  public EncodedString(String encoding, String encoded) {
    Check.notNullOrEmpty(encoding, "encoding");
    Check.notNull(encoded, "encoded");
    this.encoding = encoding;
    this.encoded = encoded;
  }

  public String encoding() {
    return encoding;
  }

  public String encoded() {
    return encoded;
  }
}

package net.fenvonex.api.processing;

import java.util.Base64;

/**
 * Standard base-64 encoding (RFC 4648, with padding), named "base64".
 */
final class Base64Encoder implements BytesToEncodedString
{
  public EncodedString getEncodedString(byte[] bytes)
  {
    Check.notNull(bytes, "bytes");

    return new EncodedString("base64", Base64.getEncoder().encodeToString(bytes));
  }
}

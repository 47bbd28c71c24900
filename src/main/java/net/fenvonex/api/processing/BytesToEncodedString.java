package net.fenvonex.api.processing;

/**
 * Ensures that a byte array is converted into a canonical encoded string, using a given algorithm.
 */
public interface BytesToEncodedString
{
  /**
   * Output must be canonical, so equal byte arrays always give the same encoded string.
   */
  EncodedString getEncodedString(byte[] bytes);
}

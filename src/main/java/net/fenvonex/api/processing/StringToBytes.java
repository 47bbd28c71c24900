package net.fenvonex.api.processing;

/**
 * Converts a request String into bytes.
 */
public interface StringToBytes {
  /**
   * The character encoding used is up to the implementation.
   */
  byte[] getBytes(String request);
}

/*
 * Turns request text into UTF-8 bytes, rejecting a null request first.
 */
package net.fenvonex.api.processing;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the request as UTF-8.
 */
final class DefaultStringToBytes implements StringToBytes
{
  public byte[] getBytes(String request)
  {
    Check.notNull(request, "request");

    return request.getBytes(StandardCharsets.UTF_8);
  }
}

package net.fenvonex.api.processing;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Deflates (zlib format) bytes of at least a given length before handing them to the inner
 * encoder; the encoding is then named "deflate-" + the inner encoding (e.g. "deflate-base64").
 * Shorter bytes go to the inner encoder unchanged.
 */
final class DeflateBytesToEncodedStringWrapper implements BytesToEncodedString
{
  private final BytesToEncodedString inner;
  private final int minLengthToDeflate;

  DeflateBytesToEncodedStringWrapper(BytesToEncodedString inner, int minLengthToDeflate)
  {
    Check.notNull(inner, "inner");

    this.inner = inner;
    this.minLengthToDeflate = minLengthToDeflate;
  }

  private static byte[] deflate(byte[] bytes)
  {
    Deflater deflater = new Deflater();
    try
    {
      deflater.setInput(bytes);
      deflater.finish();
      ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length / 2 + 16);
      byte[] buffer = new byte[1024];
      while (!deflater.finished())
      {
        int count = deflater.deflate(buffer);
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
    finally
    {
      deflater.end();
    }
  }

  public EncodedString getEncodedString(byte[] bytes)
  {
    Check.notNull(bytes, "bytes");

    if (bytes.length < minLengthToDeflate)
      return inner.getEncodedString(bytes);

    EncodedString deflated = inner.getEncodedString(deflate(bytes));
    return new EncodedString("deflate-" + deflated.encoding(), deflated.encoded());
  }
}

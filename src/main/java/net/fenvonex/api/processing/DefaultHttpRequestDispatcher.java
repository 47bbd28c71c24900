/*
 * Sends an HttpRequest as a UTF-8 form-encoded POST body and returns the response body as an
 * HttpResponseStream, inflating it when the server reports deflate encoding. dispatch opens the
 * connection, sets headers, writes the body, connects, and turns an error stream or a non-200
 * status into a TransportException. Two flags record which connection streams still need draining;
 * the finally block drains them on every exit, except that a successful return hands the input
 * stream to the caller. Deflate is requested only when the Inflater class could be instantiated at
 * class load and allowDeflate returns true.
 */
package net.fenvonex.api.processing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.InflaterInputStream;

import net.fenvonex.api.TransportException;

class DefaultHttpRequestDispatcher implements HttpRequestDispatcher
{
  /**
   * Computed once in the static block below and shared by all instances.
   */
  private static final boolean isDeflatePossible;

  static
  {
    boolean hasDeflateClasses = false;
    try
    {
      // Instantiating Inflater by reflection probes whether the zip classes are usable; any
      // exception prints its stack trace and leaves the flag false.
      Class.forName("java.util.zip.Inflater").newInstance();
      hasDeflateClasses = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    isDeflatePossible = hasDeflateClasses;
  }

  /**
   * Form-encodes with UTF-8, for example "a b&c" becomes "a+b%26c"; if UTF-8 were unavailable the
   * text would be returned unencoded.
   */
  private static final String encode(String toEncode)
  {
    try
    {
      return URLEncoder.encode(toEncode, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // all implementations are supposed to have UTF-8
      return toEncode;
    }
  }

  /**
   * Writes one encoded name=value pair, for example name "q" and value "a b" give "q=a+b"; it is
   * package-private and non-final, so subclasses in the package may override it.
   */
  void appendParam(StringBuilder sB, String paramName, String paramValue)
  {
    sB.append(encode(paramName));
    sB.append("=");
    sB.append(encode(paramValue));
  }

  private final byte[] getParams(HttpRequest request)
  {
    StringBuilder sB = new StringBuilder();
    String[] paramNames = request.getParamNames();
    // Puts "&" only between pairs, so names [a, b] give "a=1&b=2"; with no names the body is zero
    // bytes long.
    for (int i = 0, n = paramNames.length; i < n; i++)
    {
      if (i > 0)
        sB.append("&");
      String paramName = paramNames[i];
      appendParam(sB, paramName, request.getParamValue(paramName));
    }
    try
    {
      return sB.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is supposed to be supported on any system
      throw new IllegalStateException("UTF-8 not supported on this system");
    }
  }

  /**
   * Reading to the end before closing releases the connection's stream; read and close errors are
   * ignored and a null stream is a no-op.
   */
  private static void drainAndCloseStream(InputStream inputStream)
  {
    if (inputStream == null)
      return;

    try
    {
      while (inputStream.read() != -1)
        ;
    }
    catch (IOException ignore)
    {
    }
    finally
    {
      try
      {
        inputStream.close();
      }
      catch (IOException ignore)
      {
      }
    }
  }

  /**
   * Decodes the whole stream as UTF-8 one character at a time; an empty body or an IOException
   * gives null, and the stream is always closed.
   */
  private static final String getStreamAsStringOrNull(InputStream inputStream)
  {
    if (inputStream == null)
      return null;

    String stringToReturn = null;

    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      StringBuilder sB = new StringBuilder();
      int next;
      while ((next = reader.read()) != -1)
      {
        sB.append((char)next);
      }
      if (sB.length() != 0)
        stringToReturn = sB.toString();
    }
    catch (IOException ignore)
    {
    }
    finally
    {
      try
      {
        inputStream.close();
      }
      catch (IOException ignore)
      {
      }
    }

    return stringToReturn;
  }

  /**
   * A malformed URL is treated as a caller error (IllegalArgumentException), while a failure to
   * open the connection is a TransportException.
   */
  private HttpURLConnection getOpenConnection(String urlString) throws TransportException
  {
    URL url;
    try
    {
      url = new URL(urlString);
    }
    catch (MalformedURLException e)
    {
      throw (IllegalArgumentException)new IllegalArgumentException("HttpRequest has invalid URL (" + urlString + ")").initCause(e);
    }

    try
    {
      return (HttpURLConnection)url.openConnection();
    }
    catch (IOException e)
    {
      throw new TransportException("Unable to open connection to " + urlString, e);
    }
  }

  /**
   * The finally block closes the output even when write fails, and the write's IOException still
   * propagates.
   */
  private void writeParamsToConnection(HttpURLConnection connection, byte[] params) throws IOException
  {
    OutputStream output = null;
    try
    {
      output = connection.getOutputStream();
      output.write(params);
    }
    finally
    {
      if (output != null) output.close();
    }
  }

  /**
   * Only exactly 200 is accepted, so other 2xx codes such as 204 also raise a TransportException.
   */
  private void checkResponseCodeNoErrorStream(HttpURLConnection connection) throws TransportException
  {
    int responseCode;
    try
    {
      responseCode = connection.getResponseCode();
    }
    catch (IOException e)
    {
      throw new TransportException("Problem reading from response stream (trying to get HTTP response code)", e);
    }

    if (responseCode != HttpURLConnection.HTTP_OK)
      throw new TransportException("Unexpected HTTP response code: " + responseCode);
  }

  /**
   * Exists only so dispatch can build an HttpResponseStream over whichever stream it chose.
   */
  private static final class InnerHttpResponseStream extends HttpResponseStream
  {
    InnerHttpResponseStream(InputStream stream)
    {
      super(stream);
    }
  }

  /**
   * Returning false stops the Accept-Encoding header from being sent, so responses arrive
   * uncompressed.
   */
  boolean allowDeflate()
  {
    return true;
  }

  public final HttpResponseStream dispatch(HttpRequest request) throws TransportException
  {
    Check.notNull(request, "request");

    HttpURLConnection connection = getOpenConnection(request.url());

    // Note that once setDoOutput(true) is called, then
    // setRequestMethod("POST") is implied anyway
    connection.setUseCaches(false);
    // Output must be enabled before writeParamsToConnection calls getOutputStream.
    connection.setDoOutput(true);
    connection.setInstanceFollowRedirects(true);
    try
    {
      connection.setRequestMethod("POST");
    }
    catch (ProtocolException e)
    {
      throw (IllegalStateException)new IllegalStateException("Unexpected failure setting RequestMethod to \"POST\" on HttpURLConnection")
          .initCause(e);
    }

    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    connection.setRequestProperty("Connection", "close");
    // Content-Length is the UTF-8 byte count, not the character count, so a value "é" adds two
    // bytes.
    byte[] params = getParams(request);
    connection.setRequestProperty("Content-Length", Integer.toString(params.length));
    // Add this to disable proxy compression
    connection.setRequestProperty("Cache-Control", "no-transform");

    // Add this to enable deflate-compress
    if (isDeflatePossible && allowDeflate()) connection.setRequestProperty("Accept-Encoding", "deflate");

    // Both flags stay false until the body has been written, so a failure before that point drains
    // nothing.
    boolean drainInputStream = false;
    boolean drainErrorStream = false;

    try
    {
      try
      {
        writeParamsToConnection(connection, params);
        drainInputStream = true;
        drainErrorStream = true;
      }
      catch (IOException e)
      {
        throw new TransportException("Couldn't send byte array to URL " + request.url(), e);
      }

      try
      {
        // The connection is already open after getOutputStream, in which case connect is ignored.
        connection.connect();
      }
      catch (IOException e)
      {
        throw new TransportException("Unable to connect to URL " + request.url(), e);
      }

      // "You must either consume the error stream or disconnect the connection"
      InputStream errorStream = connection.getErrorStream();
      // An error stream is present only when the server answered with an error status; its text is
      // added to the exception message.
      if (errorStream != null)
      {
        // The error stream is consumed here, so it doesn't need draining
        drainErrorStream = false;
        final String errorString = getStreamAsStringOrNull(errorStream);
        // extract information from it ready to throw an exception
        // message
        // In fact, the original HttpUrlConnection exception
        // message should contain some textual gubbins rather
        // than an error code...
        try
        {
          // Called only to get the IOException message for the error status; if it returns
          // normally the generic ErrorStream message is thrown instead.
          connection.getResponseCode();
        }
        catch (IOException e)
        {
          throw new TransportException(e.getMessage() + "; " + errorString, e);
        }
        throw new TransportException("ErrorStream: " + errorString);
      }
      // Without an error stream the status is still checked before the body is trusted.
      checkResponseCodeNoErrorStream(connection);
      // The input stream is handed on to the caller, so it isn't drained here
      drainInputStream = false;
      InputStream inputStream;

      InputStream streamToUse;

      try
      {
        inputStream = connection.getInputStream();
      }
      catch (IOException e)
      {
        throw new TransportException("IOException whilst creating InputStream from URL " + request.url(), e);
      }
      if (inputStream == null)
        throw new IllegalStateException("null stream returned by URLConnection.getInputStream() - didn't think this could happen...");
      // Only a header exactly equal to "deflate" wraps the stream; a missing header (null) or any
      // other encoding passes through unchanged.
      if ("deflate".equals(connection.getContentEncoding()))
      {
        // The response is deflate-compressed
        streamToUse = new InflaterInputStream(inputStream);
      }
      else
      {
        streamToUse = inputStream;
      }

      return new InnerHttpResponseStream(streamToUse);
    }
    finally
    {
      // On success drainErrorStream is still true, but getErrorStream returns null when there was
      // no error, so that draining is a no-op.
      if (drainInputStream)
      {
        try
        {
          // getInputStream throws for error statuses, which is why its IOException is ignored
          // here.
          drainAndCloseStream(connection.getInputStream());
        }
        catch (IOException ignoreExceptionFromGetInputStream)
        {
          // we couldn't read the inputStream -- probably didn't
          // exist in the first place
        }
      }

      if (drainErrorStream)
      {
        drainAndCloseStream(connection.getErrorStream());
      }
    }
  }
}

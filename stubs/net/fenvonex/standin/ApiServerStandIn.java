package net.fenvonex.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import net.fenvonex.time.Day;

/**
 * Stands in for the remote API server, which can't be had here: it does the server's real work on
 * this machine, over HTTP on 127.0.0.1 at the path /xml.
 * <p>
 * It reads the form params that the client's XmlHttpRequestProcessor sends (request_encoding,
 * signature_method, signature_encoding, encoded_request, encoded_signature), decodes them as the
 * client encoded them ("base64" or "deflate-base64"), checks the HmacSHA256 signature with the
 * security key of the request's account key (one pair, given at start), spends one request unit
 * from the per-minute budget and answers 200 with the response XML (deflated if the client
 * accepts deflate). Degree days come from made-up stations (stations.csv) and a temperature
 * formula ({@link #meanTemperatureC}).
 * <p>
 * Run: {@code ApiServerStandIn port accountKey securityKey [requestUnitsPerMinute]} (port 0 = any
 * free port); it prints its URL and keeps running.
 */
public final class ApiServerStandIn {
  static final String PATH = "/xml";
  private static final int DEFAULT_REQUEST_UNITS_PER_MINUTE = 1000;
  private static final long MINUTE_MILLIS = 60000;

  private final HttpServer server;
  private final String accountKey;
  private final String securityKey;
  private final int requestUnitsPerMinute;
  private final Object rateLock = new Object();
  private long minuteStartMillis;
  private int unitsUsedThisMinute;

  private ApiServerStandIn(HttpServer server, String accountKey, String securityKey,
      int requestUnitsPerMinute) {
    this.server = server;
    this.accountKey = accountKey;
    this.securityKey = securityKey;
    this.requestUnitsPerMinute = requestUnitsPerMinute;
  }

  public static void main(String[] args) {
    if (args.length < 3 || args.length > 4) {
      System.err.println("Usage: ApiServerStandIn port accountKey securityKey "
          + "[requestUnitsPerMinute]   (port 0 = any free port)");
      System.exit(2);
    }
    int units = args.length == 4 ? Integer.parseInt(args[3]) : DEFAULT_REQUEST_UNITS_PER_MINUTE;
    ApiServerStandIn standIn = start(Integer.parseInt(args[0]), args[1], args[2], units);
    System.out.println("API server stand-in listening at " + standIn.url());
  }

  /**
   * Starts the stand-in on 127.0.0.1 at the given port (0 = any free port) for one account key
   * and its security key, with requestUnitsPerMinute request units for each minute.
   */
  public static ApiServerStandIn start(int port, String accountKey, String securityKey,
      int requestUnitsPerMinute) {
    if (port < 0 || port > 65535) {
      throw new IllegalArgumentException("Invalid port (" + port + ")");
    }
    if (accountKey == null || accountKey.isEmpty() || securityKey == null
        || securityKey.isEmpty()) {
      throw new IllegalArgumentException("accountKey and securityKey must be non-empty");
    }
    if (requestUnitsPerMinute < 0) {
      throw new IllegalArgumentException(
          "Invalid requestUnitsPerMinute (" + requestUnitsPerMinute + ")");
    }
    HttpServer server;
    try {
      server = HttpServer.create(
          new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not listen on port " + port, e);
    }
    final ApiServerStandIn standIn =
        new ApiServerStandIn(server, accountKey, securityKey, requestUnitsPerMinute);
    server.createContext(PATH, new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        standIn.handle(exchange);
      }
    });
    server.start();
    return standIn;
  }

  /** The endpoint URL, e.g. "http://127.0.0.1:8080/xml". */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  public void stop() {
    server.stop(0);
  }

  // ---------------------------------------------------------------- HTTP

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
        send(exchange, 405, "text/plain; charset=UTF-8",
            "POST only".getBytes(StandardCharsets.UTF_8), false);
        return;
      }
      byte[] answer;
      int status = 200;
      try {
        Map<String, String> params = parseForm(
            new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        answer = answerXml(params).getBytes(StandardCharsets.UTF_8);
      } catch (RuntimeException e) {
        e.printStackTrace();
        status = 500;
        answer = ("Stand-in error: " + e).getBytes(StandardCharsets.UTF_8);
      }
      String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
      boolean deflate = status == 200 && acceptEncoding != null
          && acceptEncoding.toLowerCase(Locale.ROOT).contains("deflate");
      send(exchange, status, status == 200 ? "text/xml; charset=UTF-8"
          : "text/plain; charset=UTF-8", answer, deflate);
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body,
      boolean deflate) throws IOException {
    if (deflate) {
      body = deflate(body);
      exchange.getResponseHeaders().set("Content-Encoding", "deflate");
    }
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Decodes an application/x-www-form-urlencoded body (UTF-8). */
  static Map<String, String> parseForm(String body) {
    Map<String, String> params = new HashMap<String, String>();
    if (body.isEmpty()) {
      return params;
    }
    try {
      for (String pair : body.split("&")) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return params;
  }

  // ---------------------------------------------------------------- transport encodings

  /** Thrown for a request that can't be read; it becomes a failure answer. */
  static final class BadRequestException extends Exception {
    private static final long serialVersionUID = 1L;
    final String code;

    BadRequestException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /** Undoes the client's encoding: "base64", or "deflate-base64" (zlib deflate, then base 64). */
  static byte[] decode(String encoding, String encoded) throws BadRequestException {
    byte[] bytes;
    boolean inflate;
    if ("base64".equals(encoding)) {
      inflate = false;
    } else if ("deflate-base64".equals(encoding)) {
      inflate = true;
    } else {
      throw new BadRequestException("InvalidRequest",
          "Unsupported encoding (" + encoding + ").");
    }
    try {
      bytes = Base64.getDecoder().decode(encoded);
    } catch (IllegalArgumentException e) {
      throw new BadRequestException("InvalidRequest", "Invalid base-64: " + e.getMessage());
    }
    return inflate ? inflate(bytes) : bytes;
  }

  private static byte[] inflate(byte[] bytes) throws BadRequestException {
    Inflater inflater = new Inflater();
    try {
      inflater.setInput(bytes);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      while (!inflater.finished()) {
        int n = inflater.inflate(buffer);
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new BadRequestException("InvalidRequest", "Truncated deflate data.");
        }
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (DataFormatException e) {
      throw new BadRequestException("InvalidRequest", "Invalid deflate data: " + e.getMessage());
    } finally {
      inflater.end();
    }
  }

  private static byte[] deflate(byte[] bytes) {
    Deflater deflater = new Deflater();
    try {
      deflater.setInput(bytes);
      deflater.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      while (!deflater.finished()) {
        out.write(buffer, 0, deflater.deflate(buffer));
      }
      return out.toByteArray();
    } finally {
      deflater.end();
    }
  }

  private byte[] hmacSha256(byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(securityKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------- rate limit

  /** Spends one request unit; returns the units left this minute, or -1 if none was left. */
  private int spendRequestUnit() {
    synchronized (rateLock) {
      resetIfNewMinute();
      if (unitsUsedThisMinute >= requestUnitsPerMinute) {
        return -1;
      }
      unitsUsedThisMinute++;
      return requestUnitsPerMinute - unitsUsedThisMinute;
    }
  }

  private int requestUnitsLeft() {
    synchronized (rateLock) {
      resetIfNewMinute();
      return requestUnitsPerMinute - unitsUsedThisMinute;
    }
  }

  /** The minute starts with the first request after the last minute ended. */
  private void resetIfNewMinute() {
    long now = System.currentTimeMillis();
    if (now < minuteStartMillis || now >= minuteStartMillis + MINUTE_MILLIS) {
      minuteStartMillis = now;
      unitsUsedThisMinute = 0;
    }
  }

  // ---------------------------------------------------------------- requests

  private String answerXml(Map<String, String> params) {
    byte[] requestBytes;
    byte[] signature;
    Element envelope;
    String signatureMethod = params.get("signature_method");
    try {
      String[] names = {"request_encoding", "signature_method", "signature_encoding",
          "encoded_request", "encoded_signature"};
      for (String name : names) {
        if (params.get(name) == null) {
          throw new BadRequestException("InvalidRequest", "Missing parameter " + name + ".");
        }
      }
      requestBytes = decode(params.get("request_encoding"), params.get("encoded_request"));
      signature = decode(params.get("signature_encoding"), params.get("encoded_signature"));
      if (!"HmacSHA256".equals(signatureMethod)) {
        throw new BadRequestException("SignatureInvalid",
            "Unsupported signature method (" + signatureMethod + ").");
      }
      envelope = RequestAnswerer.parseEnvelope(requestBytes);
      if (!accountKey.equals(RequestAnswerer.accountKey(envelope))) {
        throw new BadRequestException("AccountKeyUnknown", "The account key is not recognized.");
      }
      if (!MessageDigest.isEqual(hmacSha256(requestBytes), signature)) {
        throw new BadRequestException("SignatureInvalid",
            "The signature does not match the request and the account's security key.");
      }
    } catch (BadRequestException e) {
      return RequestAnswerer.failureXml(requestUnitsLeft(), e.code, e.getMessage());
    }
    int unitsLeft = spendRequestUnit();
    if (unitsLeft < 0) {
      return RequestAnswerer.failureXml(0, "RateLimitExceeded",
          "No request units left this minute (" + requestUnitsPerMinute + " a minute).");
    }
    return RequestAnswerer.answer(envelope, unitsLeft);
  }

  // ---------------------------------------------------------------- temperatures

  /** Data is available from this day. */
  public static Day firstAvailableDay() {
    return Day.of(2010, 1, 1);
  }

  /** Data is available up to this day: yesterday (UTC). */
  public static Day lastAvailableDay() {
    LocalDate yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1);
    return Day.of(yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
  }

  /**
   * The daily mean temperature (C, to 0.1) at a station on a day: a seasonal curve set by the
   * station's latitude (coldest in mid-January in the north, mid-July in the south) plus a
   * deterministic offset of up to 3 C from a hash of the station ID and the day.
   *
   * @throws IllegalArgumentException if the station is not one of stations.csv.
   */
  public static double meanTemperatureC(String stationId, Day day) {
    Station station = Station.byIdOrNull(stationId);
    if (station == null) {
      throw new IllegalArgumentException("Unknown station (" + stationId + ")");
    }
    return meanTemperatureC(station, RequestAnswerer.toLocalDate(day));
  }

  static double meanTemperatureC(Station station, LocalDate date) {
    double latitude = station.longLat.latitude();
    double absLatitude = Math.abs(latitude);
    double annualMean = 30 - 0.37 * absLatitude;
    double amplitude = 0.16 * absLatitude;
    double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 20) / 365.25);
    double seasonal = latitude >= 0 ? annualMean - amplitude * season
        : annualMean + amplitude * season;
    double offset = (unitHash(station.id, date.toEpochDay()) * 2 - 1) * 3;
    return Math.round((seasonal + offset) * 10) / 10.0;
  }

  /** A deterministic number in [0, 1) from the station ID and the day (SplitMix64 mixing). */
  private static double unitHash(String stationId, long epochDay) {
    long z = stationId.hashCode() * 0x9E3779B97F4A7C15L + epochDay;
    z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
    z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
    z = z ^ (z >>> 31);
    return (z >>> 11) * 0x1.0p-53;
  }
}

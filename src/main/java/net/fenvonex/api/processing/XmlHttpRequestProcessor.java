/*
 * Turns an API request object into signed, encoded XML sent over HTTP, and parses the reply back
 * into a response object. process first checks the request's class name. It may then return a
 * recently cached rate-limit failure without contacting the server. Otherwise getHttpRequest
 * builds the XML, wraps it in per-call security info, signs the bytes and encodes both request and
 * signature as HTTP parameters, after which the dispatcher sends it and the parser reads the
 * stream. A RateLimitCache, kept in a static map per AccountKey, is shared by every processor
 * built for that key and remembers qualifying rate-limit failures. The Builder supplies a default
 * for each collaborator not set and copies its exempt-class set into each processor.
 */
package net.fenvonex.api.processing;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fenvonex.api.AccountKey;
import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.Request;
import net.fenvonex.api.RequestProcessor;
import net.fenvonex.api.Response;
import net.fenvonex.api.SecurityKey;
import net.fenvonex.api.TransportException;

/**
 * <p>Request processor that uses XML over HTTP for transport (by default it
 * compresses the XML and base-64 encodes it).</p>
 * <p>It takes the API request data, converts it to XML (specifically a string
 * encoding of a block of XML), wraps the XML in security information, signs
 * it, sends the request over HTTP to the API server, receives the response,
 * and converts the received XML back into an API response object that it
 * returns.</p>
 */
public final class XmlHttpRequestProcessor implements RequestProcessor {
  /**
   * Holds, for one account, the last qualifying rate-limit failure and the time it was stored; a
   * null response means nothing is cached.
   */
  private static final class RateLimitCache {
    /**
     * 59500 ms, so a stored failure is served for just under one minute.
     */
    private static final long RATE_LIMIT_FAILURE_CACHE_MILLIS = 59500;
    private FailureResponse cachedRateLimitFailureResponse = null;
    private long cachedRateLimitFailureSetMillis = 0;

    /**
     * Returns the cached failure while it is younger than the cache period and clears it once it
     * expires. Example: stored at 1000 ms, a call at 50000 returns it, while a call at 60500 (1000
     * + 59500) or later clears it and returns null.
     */
    synchronized FailureResponse getCachedResponseOrNull() {
      if (cachedRateLimitFailureResponse != null) {
        long nowMillis = System.currentTimeMillis();
        // A current time earlier than the stored time means the clock went backwards, so the
        // entry's age is unknown; it is dropped rather than served for an unknown span.
        if (nowMillis < cachedRateLimitFailureSetMillis) {//handle clock problems
          cachedRateLimitFailureResponse = null;
        } else {
          if (nowMillis < cachedRateLimitFailureSetMillis
              + RATE_LIMIT_FAILURE_CACHE_MILLIS) {
            return cachedRateLimitFailureResponse;
          } else {
            cachedRateLimitFailureResponse = null;
          }
        }
      }
      return null;
    }

    /**
     * Called every time we get a fresh response from the API (i.e. if the
     * response came from the cache this method isn't called).
     */
    void onFreshResponse(Response response) {
      // Only failures that report zero request units left are candidates, and any other response
      // leaves the cache as it is. The code must start with RateLimit, and codes starting with
      // RateLimitOnLocationChanges are excluded, so those failures reach the caller once but are
      // never replayed.
      if (response instanceof FailureResponse
          && response.metadata().rateLimit().requestUnitsAvailable() == 0) {
        FailureResponse failureResponse = (FailureResponse) response;
        String code = failureResponse.failure().code();
        if (code.startsWith("RateLimit") 
            && !code.startsWith("RateLimitOnLocationChanges")) {
          // Both fields change together under the monitor that getCachedResponseOrNull also locks,
          // so a reader sees either the old response and time or the new pair, never a mix.
          synchronized (this) {
            this.cachedRateLimitFailureResponse = failureResponse;
            this.cachedRateLimitFailureSetMillis = System.currentTimeMillis();
          }
        }
      }
    }
  }
  
  /**
   * Keyed by AccountKey through its equals and hashCode; every read and insert happens inside a
   * synchronized block on the map itself.
   */
  private static final Map<AccountKey, RateLimitCache> RATE_LIMIT_CACHE_MAP
      = new HashMap<AccountKey, RateLimitCache>();

  //final fields == immutability.
  private final AccountKey accountKey;
  private final EndpointGetter endpointGetter;
  private final TimestampFactory timestampFactory;
  private final DateFormatter dateFormatter;
  private final RandomFactory randomFactory;
  private final RequestToXml requestToXml;
  private final XmlRequestWrapper xmlRequestWrapper;
  private final StringToBytes stringToBytes;
  private final Signer signer;
  private final BytesToEncodedString bytesToEncodedString;
  private final HttpRequestDispatcher httpRequestDispatcher;
  private final ResponseParser responseParser;
  /**
   * Request classes that skip the cached-failure check. Matching is by exact class, so a subclass
   * of a listed class is not exempt.
   */
  private final Set<Class<? extends Request>> noRateLimitCacheRequestClasses;
  /**
   * The same instance is used by every processor for this account key, so a rate-limit failure
   * seen by one makes the others return it too.
   */
  private final RateLimitCache rateLimitCache;

  //pass in immutable objects only.
  private XmlHttpRequestProcessor(AccountKey accountKey,
      EndpointGetter endpointGetter,
      TimestampFactory timestampFactory, DateFormatter dateFormatter,
      RandomFactory randomFactory, RequestToXml requestToXml,
      XmlRequestWrapper xmlRequestWrapper,
      StringToBytes stringToBytes, Signer signer,
      BytesToEncodedString bytesToEncodedString,
      HttpRequestDispatcher httpRequestDispatcher,
      ResponseParser responseParser,
      Set<Class<? extends Request>> noRateLimitCacheRequestClasses) {
    this.accountKey = accountKey;
    this.endpointGetter = endpointGetter;
    this.timestampFactory = timestampFactory;
    this.dateFormatter = dateFormatter;
    this.randomFactory = randomFactory;
    this.requestToXml = requestToXml;
    this.xmlRequestWrapper = xmlRequestWrapper;
    this.stringToBytes = stringToBytes;
    this.signer = signer;
    this.bytesToEncodedString = bytesToEncodedString;
    this.httpRequestDispatcher = httpRequestDispatcher;
    this.responseParser = responseParser;
    this.noRateLimitCacheRequestClasses = noRateLimitCacheRequestClasses;
    
    //all processors for the same account key share the same rate-limit cache.
    synchronized (RATE_LIMIT_CACHE_MAP) {
      // The lookup and the put happen in one block on the map, so two processors built at the same
      // time for one key end up sharing a single cache rather than each creating its own.
      RateLimitCache rlc = RATE_LIMIT_CACHE_MAP.get(accountKey);
      if (rlc != null) {
        this.rateLimitCache = rlc;
      } else {
        RateLimitCache newRlc = new RateLimitCache();
        RATE_LIMIT_CACHE_MAP.put(accountKey, newRlc);
        this.rateLimitCache = newRlc;
      }
    }
  }

  //New security parameters required for each job we process.
  private RequestSecurityInfo getSecurityInfo(String endpointForSigning) {
    return new RequestSecurityInfo.Builder()
        .setEndpoint(endpointForSigning)
        .setAccountKey(this.accountKey)
        .setTimestamp(this.timestampFactory.newTimestamp(), 
            this.dateFormatter)
        .setRandom(this.randomFactory.newRandom())
        .build();
  }

  private HttpRequest getHttpRequest(Request request) {
    String endpointForSigning = this.endpointGetter.getEndpoint(request);
    RequestSecurityInfo securityInfo = getSecurityInfo(endpointForSigning);
    
    //convert the request object into XML text, to pass on to the API server.
    //Encoding of the XML for transport is handled further down; here we're
    //dealing strictly with the non-encoded XML.
    String requestXml = this.requestToXml.getXml(request);

    //wrap the XML in the security information.
    String securedRequestXml = this.xmlRequestWrapper.getWrappedXml(
        requestXml, securityInfo);

    //sign the resulting XML.
    byte[] requestBytes = stringToBytes.getBytes(securedRequestXml);
    // The signature is computed over requestBytes, the same array that is encoded as
    // encoded_request below, so it covers exactly the bytes being sent.
    Signature signature = this.signer.getSignature(requestBytes);

    HttpRequest.Builder httpRequestBuilder = new HttpRequest.Builder();
    // The URL is the same endpoint string that went into the security info, so the wrapped XML
    // names the endpoint it is posted to.
    httpRequestBuilder.setUrl(endpointForSigning);
    // Request bytes and signature bytes go through the same encoder. Each result carries its own
    // encoding name, which is sent alongside its encoded value.
    EncodedString encodedString = this.bytesToEncodedString.getEncodedString(
        requestBytes);
    EncodedString encodedSig = this.bytesToEncodedString.getEncodedString(
        signature.getBytes());
    httpRequestBuilder.addParam("request_encoding", encodedString.encoding());
    httpRequestBuilder.addParam("signature_method", signature.method());
    httpRequestBuilder.addParam("signature_encoding", encodedSig.encoding());
    httpRequestBuilder.addParam("encoded_request", encodedString.encoded());
    httpRequestBuilder.addParam("encoded_signature", encodedSig.encoded());
    return httpRequestBuilder.build();
  }

  
  /**
   * Checks if the object's class name ends in the provided ending string and
   * is longer than just that ending string.  If it is, it returns the class
   * name without the ending string; otherwise it returns null.
   */
  private static String getShortNameOrNull(Object object, String classNameEnd) {
    // getName gives the fully qualified name, so the returned prefix includes the package.
    // Example: for a.b.FooRequest and the ending Request, 7 characters are cut, leaving a.b.Foo.
    String className = object.getClass().getName();
    if (!className.endsWith(classNameEnd)) {
      return null;
    }
    int shortLength = className.length() - classNameEnd.length();
    // A name that is only the ending itself leaves nothing to compare, so it is treated the same
    // as a name that doesn't end that way.
    if (shortLength == 0) {
      return null;
    } else {
      return className.substring(0, shortLength);
    }
  }

  /**
   * The response class must end in Response and share its prefix, package included, with the
   * request. Example: a.b.FooRequest pairs with a.b.FooResponse, while a.b.BarResponse gives a
   * TransportException. A class not ending in Response gives an IllegalArgumentException instead.
   */
  private void checkRequestResponseNames(Request request, String requestShort,
      Response response) {
    String responseShort = getShortNameOrNull(response, "Response");
    if (responseShort == null) {
      throw new IllegalArgumentException("The ResponseParser returned a " + 
          "Response object of type (" + response.getClass().getName() + 
          ") which does not have the expected class-name format for Response " 
          + "objects (name of the type followed and ending in \"Response\").");
    } else if (!responseShort.equals(requestShort)) {
      throw new TransportException("Looks like we read the wrong response - " 
          + "the request was of type " + request.getClass().getName() + " but "
          + "the response was of type " + response.getClass().getName() 
          + ". This might be a caching issue - do you have a proxy server " 
          + "that could be inappropriately caching responses?");
    }
  }

  @Override
  public Response process(Request request) throws TransportException {
    Check.notNull(request, "request");
    
    // The name is checked before any cache lookup or network work, so a badly named request class
    // fails the same way whether or not a failure is cached.
    String requestShort = getShortNameOrNull(request, "Request");
    if (requestShort == null) {
      throw new IllegalArgumentException("the class name of request (" 
          + request.getClass().getName() + ") does not have the expected " 
          + "format (name of the type followed by and ending in \"Request\").");
    }
    
    // Exempt classes always go to the server, even while a failure is cached. Any other request
    // returns the cached failure without building or sending anything. That cached copy doesn't
    // pass through onFreshResponse, so serving it doesn't restart its expiry time.
    if (!this.noRateLimitCacheRequestClasses.contains(request.getClass())) {
      FailureResponse cachedRateLimitFailureResponseOrNull 
          = this.rateLimitCache.getCachedResponseOrNull();
      if (cachedRateLimitFailureResponseOrNull != null) {
        return cachedRateLimitFailureResponseOrNull;
      }
    }

    HttpRequest httpRequest = getHttpRequest(request);

    //Send the signed XML to the API Server.
    HttpResponseStream responseStream = null;
    // Set just before the parsed response is returned; the finally block reads it to decide
    // whether a close failure is rethrown.
    boolean isSuccess = false;
    try {
      responseStream = this.httpRequestDispatcher.dispatch(httpRequest);
      if (responseStream == null) {
        throw new IllegalStateException("HttpRequestDispatcher returned null");
      } else {
        InputStream stream = responseStream.stream();
        // In this case and in the parser cases below, responseStream is already non-null, so the
        // finally block still closes it.
        if (stream == null) {
          throw new IllegalStateException("HttpRequestDispatcher returned " 
              + "an object with a null stream.");
        } else {
          Response response;
          try {
            response = this.responseParser.parseResponse(stream, request); 
          } catch (RuntimeException e) {
            // Parser runtime errors become TransportExceptions so callers get one exception type
            // for bad data on the wire. The null checks nearby throw IllegalStateException instead.
            throw new TransportException("The ResponseParser threw a " + 
                "RuntimeException (see cause()). Quite likely there was " + 
                "some sort of transport error that caused invalid XML to " + 
                "be received in response to the request, perhaps a " + 
                "firewall or proxy server is intercepting requests and " + 
                "returning its own responses (e.g. messages saying that it " + 
                "is blocking access to apiv1.fenvonex.net" +
                ") or injecting something invalid into the responses " + 
                "from the Degree Days.net API servers.", e);
          }
          if (response == null) {
            throw new IllegalStateException("ResponseParser returned null.");
          } else {
            // Failure responses skip the name pairing, since one FailureResponse type can answer
            // any request. Every other response must match the request's name prefix.
            if (!(response instanceof FailureResponse)) {
              checkRequestResponseNames(request, requestShort, response);
            }
            // Only responses that came from the server reach this point, so a qualifying failure
            // is stored with its time restarting from now.
            this.rateLimitCache.onFreshResponse(response);
            isSuccess = true;
            return response;
          }
        }
      }
    } catch (IOException e) {
      // An IOException from dispatching, getting the stream or parsing becomes a
      // TransportException, with the original kept as cause.
      throw new TransportException("Problem reading from the response " + 
          "stream.  A connection could have been interrupted, or maybe " + 
          "there's an error in the format of the returned stream " + 
          "(perhaps the endpoing URL is wrong e.g. the wrong domain " + 
          "or the wrong version).  This might also be an out-of-date " + 
          "version of the client library.", e);
    } finally {
      // A close failure is rethrown only after a successful parse, and then it takes the place of
      // the returned response. If an earlier exception is already propagating, a
      // TransportException from close is dropped, so the first exception reaches the caller.
      if (responseStream != null) {
        try {
          responseStream.close();
        } catch (TransportException e) {
          if (isSuccess) {
            throw e;
          }
        }
      }
    }
  }

  /**
   * <p>This class is multi-thread-safe.</p>
   */
  public static final class Builder {
    //since we have lazy-getters here that aren't strictly set-modify-once, and
    //since we might want to be able to set multiple objects in a single 
    //transaction, we synchronize reads and writes.
    private final Object lock = new Object();

    private final AccountKey accountKey;
    private final SecurityKey securityKey;//eventually passed into Signer

    /**
     * Read only when getEndpointGetter first creates the default getter; once that getter exists,
     * this value has no further effect.
     */
    private String endpointUrl = "http://apiv1.fenvonex.net/xml";
    private EndpointGetter endpointGetter;
    private TimestampFactory timestampFactory;
    private DateFormatter dateFormatter;
    private RandomFactory randomFactory;
    private RequestToXml requestToXml;
    private XmlRequestWrapper xmlRequestWrapper;
    private StringToBytes stringToBytes;
    private Signer signer;
    private BytesToEncodedString bytesToEncodedString;
    private HttpRequestDispatcher httpRequestDispatcher;
    private ResponseParser responseParser;
    /**
     * Copied in build, so classes added later affect only processors built afterwards.
     */
    private Set<Class<? extends Request>> noRateLimitCacheRequestClasses
        = new HashSet<Class<? extends Request>>();

    public Builder(AccountKey accountKey, SecurityKey securityKey) {
      Check.notNull(accountKey, "accountKey");
      Check.notNull(securityKey, "securityKey");
      this.accountKey = accountKey;
      this.securityKey = securityKey;
    }

    /**
     * Like each getter below, this creates its default on the first call and keeps it. Later
     * calls, and every processor built from this builder, then get that same instance unless a
     * setter replaces it.
     */
    public EndpointGetter getEndpointGetter() {
      synchronized (this.lock) {
        if (this.endpointGetter == null) {
          this.endpointGetter = new DefaultEndpointGetter(this.endpointUrl);
        }
        return this.endpointGetter;
      }
    }

    public TimestampFactory getTimestampFactory() {
      synchronized (this.lock) {
        if (this.timestampFactory == null) {
          this.timestampFactory = new DefaultTimestampFactory();
        }
        return this.timestampFactory;
      }
    }

    public DateFormatter getDateFormatter() {
      synchronized (this.lock) {
        if (this.dateFormatter == null) {
          this.dateFormatter = new DefaultDateFormatter();
        }
        return this.dateFormatter;
      }
    }

    public RandomFactory getRandomFactory() {
      synchronized (this.lock) {
        if (this.randomFactory == null) {
          this.randomFactory = new DefaultRandomFactory();
        }
        return this.randomFactory;
      }
    }

    public RequestToXml getRequestToXml() {
      synchronized (this.lock) {
        if (this.requestToXml == null) {
          this.requestToXml = new DefaultRequestToXml();
        }
        return this.requestToXml;
      }
    }

    public XmlRequestWrapper getXmlRequestWrapper() {
      synchronized (this.lock) {
        if (this.xmlRequestWrapper == null) {
          this.xmlRequestWrapper = new DefaultXmlRequestWrapper(false);
        }
        return this.xmlRequestWrapper;
      }
    }

    public StringToBytes getStringToBytes() {
      synchronized (this.lock) {
        if (this.stringToBytes == null) {
          this.stringToBytes = new DefaultStringToBytes();
        }
        return this.stringToBytes;
      }
    }

    public Signer getSigner() {
      synchronized (this.lock) {
        if (this.signer == null) {
          // The default signer is the only place the builder passes on the security key; a signer
          // set through setSigner is used instead and the key is not given to it.
          this.signer = new DefaultSigner(this.securityKey);
        }
        return this.signer;
      }
    }

    public BytesToEncodedString getBytesToEncodedString() {
      synchronized (this.lock) {
        if (this.bytesToEncodedString == null) {
          // By default the bytes pass through a deflate wrapper around a base-64 encoder, matching
          // the compression described for the class.
          Base64Encoder encoder = new Base64Encoder();
          this.bytesToEncodedString 
              = new DeflateBytesToEncodedStringWrapper(encoder, 300);
        }
        return this.bytesToEncodedString;
      }
    }
    
    public HttpRequestDispatcher getHttpRequestDispatcher() {
      synchronized (this.lock) {
        if (this.httpRequestDispatcher == null) {
          this.httpRequestDispatcher = new DefaultHttpRequestDispatcher();
        }
        return this.httpRequestDispatcher;
      }
    }

    public ResponseParser getResponseParser() {
      synchronized (this.lock) {
        if (this.responseParser == null) {
          this.responseParser = new DefaultResponseParser();
        }
        return this.responseParser;
      }
    }

    public Builder setEndpointGetter(EndpointGetter endpointGetter) {
      // Null is rejected before locking, so a collaborator that has been set can be replaced but
      // never reset to let the getter create its default again.
      Check.notNull(endpointGetter, "endpointGetter");
      synchronized (this.lock) {
        this.endpointGetter = endpointGetter;
        return this;
      }
    }

    public Builder setTimestampFactory(TimestampFactory timestampFactory) {
      Check.notNull(timestampFactory, "timestampFactory");
      synchronized (this.lock) {
        this.timestampFactory = timestampFactory;
        return this;
      }
    }

    public Builder setDateFormatter(DateFormatter dateFormatter) {
      Check.notNull(dateFormatter, "dateFormatter");
      synchronized (this.lock) {
        this.dateFormatter = dateFormatter;
        return this;
      }
    }

    public Builder setRandomFactory(RandomFactory randomFactory) {
      Check.notNull(randomFactory, "randomFactory");
      synchronized (this.lock) {
        this.randomFactory = randomFactory;
        return this;
      }
    }

    public Builder setRequestToXml(RequestToXml requestToXml) {
      Check.notNull(requestToXml, "requestToXml");
      synchronized (this.lock) {
        this.requestToXml = requestToXml;
        return this;
      }
    }

    public synchronized Builder setXmlRequestWrapper(
        XmlRequestWrapper xmlRequestWrapper) {
      Check.notNull(xmlRequestWrapper, "xmlRequestWrapper");
      synchronized (this.lock) {
        this.xmlRequestWrapper = xmlRequestWrapper;
        return this;
      }
    }

    public Builder setStringToBytes(StringToBytes stringToBytes) {
      Check.notNull(stringToBytes, "stringToBytes");
      synchronized (this.lock) {
        this.stringToBytes = stringToBytes;
        return this;
      }
    }

    public Builder setSigner(Signer signer) {
      Check.notNull(signer, "signer");
      synchronized (this.lock) {
        this.signer = signer;
        return this;
      }
    }

    public Builder setBytesToEncodedString(
        BytesToEncodedString bytesToEncodedString) {
      Check.notNull(bytesToEncodedString, "bytesToEncodedString");
      synchronized (this.lock) {
        this.bytesToEncodedString = bytesToEncodedString;
        return this;
      }
    }

    public Builder setHttpRequestDispatcher(HttpRequestDispatcher httpRequestDispatcher) {
      Check.notNull(httpRequestDispatcher, "httpRequestDispatcher");
      synchronized (this.lock) {
        this.httpRequestDispatcher = httpRequestDispatcher;
        return this;
      }
    }

    public Builder setResponseParser(ResponseParser responseParser) {
      Check.notNull(responseParser, "responseParser");
      synchronized (this.lock) {
        this.responseParser = responseParser;
        return this;
      }
    }
    
    /*default*/ Builder addNoRateLimitCacheRequestClass(
        Class<? extends Request> c) {
      // Package-private and without a null check; the class joins the set that build later copies
      // into each processor.
      synchronized (this.lock) {
        this.noRateLimitCacheRequestClasses.add(c);
        return this;
      }
    }

    /**
     * Java monitors are reentrant, so the getters' own locking on the same object doesn't block
     * here. Holding the lock across every getter means another thread's setter can't change a
     * collaborator partway through a build. The exempt-class set is copied, while the account key
     * and collaborators are passed as they are.
     */
    public XmlHttpRequestProcessor build() {
      synchronized (this.lock) {
        //call the getters to make sure all our defaults are set up.
        return new XmlHttpRequestProcessor(this.accountKey, 
            getEndpointGetter(), getTimestampFactory(), getDateFormatter(), 
            getRandomFactory(), getRequestToXml(), getXmlRequestWrapper(), 
            getStringToBytes(), getSigner(), getBytesToEncodedString(), 
            getHttpRequestDispatcher(), getResponseParser(), 
            new HashSet<Class<? extends Request>>(
                this.noRateLimitCacheRequestClasses));
      }
    }
  }
}

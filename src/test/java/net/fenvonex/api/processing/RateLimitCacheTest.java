/*
 * Checks that a rate-limit failure is remembered per account key. A server started with an
 * allowance of 2 is used up by two requests, and the third returns a RateLimit failure. After the
 * server stops, that same failure is still thrown for this account key, by the original processor
 * and by a new one, while another account key reaches the stopped server and gets a
 * TransportException.
 */
package net.fenvonex.api.processing;

import static net.fenvonex.api.processing.DataApiThroughStandInTest.processor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenvonex.api.RequestFailureException;
import net.fenvonex.api.TransportException;
import net.fenvonex.api.data.Calculation;
import net.fenvonex.api.data.DataApi;
import net.fenvonex.api.data.DataSpecs;
import net.fenvonex.api.data.DatedDataSpec;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.LocationDataRequest;
import net.fenvonex.api.data.LocationInfoRequest;
import net.fenvonex.api.data.Period;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.standin.ApiServerStandIn;

/**
 * The rate-limit failure is cached per account key (the cache is static, so this test has a
 * stand-in and an account key of its own).
 */
public class RateLimitCacheTest {
  private static final String ACCOUNT_KEY = "rate-limit-test-account";
  private static final String SECURITY_KEY = "rate-limit-test-security";

  private static ApiServerStandIn standIn;
  /**
   * Set once the test stops the server itself, so that stopStandIn doesn't stop it a second time.
   */
  private static boolean stopped;

  @BeforeClass
  public static void startStandIn() {
    standIn = ApiServerStandIn.start(0, ACCOUNT_KEY, SECURITY_KEY, 2);
  }

  @AfterClass
  public static void stopStandIn() {
    if (!stopped) {
      standIn.stop();
    }
  }

  @Test
  public void aRateLimitFailureIsServedFromTheCacheWithoutReachingTheServer() {
    DataSpecs specs = new DataSpecs(new DatedDataSpec(
        Calculation.heatingDegreeDays(Temperature.celsius(15.5)),
        new MonthlyBreakdown(Period.latestValues(3))));
    LocationInfoRequest info = new LocationInfoRequest(Location.stationId("BERX"), specs);
    LocationDataRequest data = new LocationDataRequest(Location.stationId("BERX"), specs);
    XmlHttpRequestProcessor processor = processor(standIn.url(), ACCOUNT_KEY, SECURITY_KEY);
    DataApi api = new DataApi(processor);

    // Each request uses one unit: 1 is left after the info request and 0 after the data request,
    // so the next request is refused with a RateLimit message.
    assertEquals(1, api.getLocationInfo(info).metadata().rateLimit().requestUnitsAvailable());
    assertEquals(0, api.getLocationData(data).metadata().rateLimit().requestUnitsAvailable());
    RequestFailureException rateLimited = assertThrows(RequestFailureException.class,
        () -> api.getLocationInfo(info));
    assertTrue(rateLimited.getMessage(), rateLimited.getMessage().startsWith("RateLimit"));

    // With the server stopped, any request that actually goes out fails with a TransportException,
    // so a RequestFailureException from here on can only come from the cache.
    standIn.stop();
    stopped = true;
    // Nothing listens now, yet the cached failure answers any request of this account key, also
    // through a new processor.
    for (XmlHttpRequestProcessor p : new XmlHttpRequestProcessor[] {processor,
        processor(standIn.url(), ACCOUNT_KEY, SECURITY_KEY)}) {
      RequestFailureException cached = assertThrows(RequestFailureException.class,
          () -> new DataApi(p).getLocationData(data));
      // The cached failure carries the same message as the original, and it is thrown for a data
      // request although the failure came from an info request.
      assertEquals(rateLimited.getMessage(), cached.getMessage());
    }
    // Another account key has no cached failure, so its request goes to the (stopped) server.
    assertThrows(TransportException.class, () -> new DataApi(
        processor(standIn.url(), "other-rate-limit-account", SECURITY_KEY)).getLocationInfo(info));
  }
}

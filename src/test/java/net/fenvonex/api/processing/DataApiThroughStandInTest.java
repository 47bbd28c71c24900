package net.fenvonex.api.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenvonex.api.AccountKey;
import net.fenvonex.api.RequestFailureException;
import net.fenvonex.api.SecurityKey;
import net.fenvonex.api.TransportException;
import net.fenvonex.api.data.Calculation;
import net.fenvonex.api.data.DataApi;
import net.fenvonex.api.data.DataSpecs;
import net.fenvonex.api.data.DatedDataSet;
import net.fenvonex.api.data.DatedDataSpec;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.LocationDataRequest;
import net.fenvonex.api.data.LocationDataResponse;
import net.fenvonex.api.data.LocationException;
import net.fenvonex.api.data.LocationInfoRequest;
import net.fenvonex.api.data.LocationInfoResponse;
import net.fenvonex.api.data.Period;
import net.fenvonex.api.data.Source;
import net.fenvonex.api.data.SourceDataException;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.geo.LongLat;
import net.fenvonex.standin.ApiServerStandIn;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;

/**
 * End to end: DataApi through an XmlHttpRequestProcessor with its default
 * components (only the endpoint set), against the API server stand-in on 127.0.0.1.
 */
public class DataApiThroughStandInTest {
  private static final String ACCOUNT_KEY = "data-api-test-account";
  private static final String SECURITY_KEY = "data-api-test-security";

  /** Heating degree days at 15.5 C for each month of 2023. */
  private static final DatedDataSpec HDD_MONTHLY_2023 = new DatedDataSpec(
      Calculation.heatingDegreeDays(Temperature.celsius(15.5)),
      new MonthlyBreakdown(Period.dayRange(new DayRange(Day.of(2023, 1, 1), Day.of(2023, 12, 31)))));
  /** Cooling degree days at 65 F for the latest 26 full Monday-to-Sunday weeks. */
  private static final DatedDataSpec CDD_WEEKLY_LATEST = new DatedDataSpec(
      Calculation.coolingDegreeDays(Temperature.fahrenheit(65)),
      new WeeklyBreakdown(Period.latestValues(26), DayOfWeek.MONDAY));
  /**
   * Both specs go in one request, so a single response carries the monthly HDD and the weekly CDD
   * that assertDegreeDays checks.
   */
  private static final DataSpecs SPECS = new DataSpecs(HDD_MONTHLY_2023, CDD_WEEKLY_LATEST);
  /** Before the stand-in's first day of data, so it can't be supplied. */
  private static final DatedDataSpec HDD_MONTHLY_2000 = new DatedDataSpec(
      Calculation.heatingDegreeDays(Temperature.celsius(15.5)),
      new MonthlyBreakdown(Period.dayRange(new DayRange(Day.of(2000, 1, 1), Day.of(2000, 12, 31)))));

  // Station coordinates as in stubs/net/fenvonex/standin/stations.csv.
  private static final LongLat MANX = new LongLat(-2.244, 53.483);
  private static final LongLat LAXX = new LongLat(-118.244, 34.052);
  private static final LongLat PARX = new LongLat(2.352, 48.857);

  private static ApiServerStandIn standIn;
  private static DataApi api;

  @BeforeClass
  public static void startStandIn() {
    // The server must start before the DataApi is built because the processor needs its URL. The
    // last argument is 1000 here against 2 in RateLimitCacheTest, where the units left fall by one
    // per request, so these tests stay well inside that count.
    standIn = ApiServerStandIn.start(0, ACCOUNT_KEY, SECURITY_KEY, 1000);
    api = new DataApi(processor(standIn.url(), ACCOUNT_KEY, SECURITY_KEY));
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.stop();
  }

  /**
   * Builds a processor with default components except the endpoint getter, which ignores the
   * request and returns url for every call. Other tests reuse it with a wrong key, a stopped
   * server's URL or another account key.
   */
  static XmlHttpRequestProcessor processor(final String url, String accountKey,
      String securityKey) {
    return new XmlHttpRequestProcessor.Builder(new AccountKey(accountKey),
        new SecurityKey(securityKey)).setEndpointGetter(request -> url).build();
  }

  @Test
  public void degreeDaysForAStationIdAndALongLatMatchTheStationsTemperatures() {
    // Asking by station id makes the target the station itself, so the expected target and the
    // source position are both MANX and the source distance is 0.
    LocationDataResponse byId = api.getLocationData(
        new LocationDataRequest(Location.stationId("MANX"), SPECS));
    assertLocation("MANX", MANX, MANX, byId.stationId(), byId.targetLongLat(), byId.getSources());
    assertDegreeDays(byId, "MANX");

    // This point is a few tenths of a degree from LAXX. The response keeps it as the target while
    // the source is LAXX, so assertLocation checks a non-zero distance.
    LongLat nearLaxx = new LongLat(-118.0, 34.2);
    LocationDataResponse byLongLat = api.getLocationData(
        new LocationDataRequest(Location.longLat(nearLaxx), SPECS));
    assertLocation("LAXX", LAXX, nearLaxx, byLongLat.stationId(), byLongLat.targetLongLat(),
        byLongLat.getSources());
    assertDegreeDays(byLongLat, "LAXX");
  }

  @Test
  public void locationInfoGivesTheStationWithoutTheData() {
    // Location info resolves the postal code to a station but carries no data sets, so only the
    // station, target and source are checked; the target is PARX's own position.
    LocationInfoResponse info = api.getLocationInfo(
        new LocationInfoRequest(Location.postalCode("75999", "FR"), SPECS));
    assertLocation("PARX", PARX, PARX, info.stationId(), info.targetLongLat(), info.getSources());
  }

  @Test
  public void locationFailuresBecomeLocationExceptions() {
    // An unknown station id and an unsupported location are both LocationExceptions, told apart
    // only by the two flags, and each flag is checked both ways.
    LocationException unknown = assertThrows(LocationException.class, () -> api.getLocationData(
        new LocationDataRequest(Location.stationId("NOSUCH"), SPECS)));
    assertTrue(unknown.isDueToLocationNotRecognized());
    assertFalse(unknown.isDueToLocationNotSupported());

    // The middle of the Pacific: thousands of km from every station.
    LocationException farAway = assertThrows(LocationException.class, () -> api.getLocationInfo(
        new LocationInfoRequest(Location.longLat(new LongLat(-150, 0)), SPECS)));
    assertTrue(farAway.isDueToLocationNotSupported());
    assertFalse(farAway.isDueToLocationNotRecognized());
  }

  @Test
  public void otherFailuresAreRequestFailuresAndAnUnreachableServerIsATransportProblem() {
    LocationDataRequest request = new LocationDataRequest(Location.stationId("MANX"), SPECS);
    // A wrong security key fails signature checking on the server. The resulting
    // RequestFailureException must not be a LocationException, and its message starts with the
    // server's error code.
    RequestFailureException badSignature = assertThrows(RequestFailureException.class,
        () -> new DataApi(processor(standIn.url(), ACCOUNT_KEY, "wrong-security-key"))
            .getLocationData(request));
    assertFalse(badSignature instanceof LocationException);
    assertTrue(badSignature.getMessage(), badSignature.getMessage().startsWith("SignatureInvalid"));

    // Starting and then at once stopping a second server gives a URL with nothing listening. The
    // request fails before any response arrives and surfaces as a TransportException rather than a
    // RequestFailureException.
    ApiServerStandIn stopped = ApiServerStandIn.start(0, ACCOUNT_KEY, SECURITY_KEY, 1000);
    stopped.stop();
    DataApi unreachable = new DataApi(processor(stopped.url(), ACCOUNT_KEY, SECURITY_KEY));
    assertThrows(TransportException.class, () -> unreachable.getLocationData(request));
  }

  @Test
  public void aSpecThatCanNotBeSuppliedFailsOnlyWhenItsDataIsAskedFor() {
    // The whole request succeeds although HDD_MONTHLY_2000 lies before the server's data. The
    // failure is stored per spec and thrown only by getDated for that spec, while the 2023 spec
    // still yields its 12 monthly values.
    LocationDataResponse response = api.getLocationData(new LocationDataRequest(
        Location.stationId("MANX"), new DataSpecs(HDD_MONTHLY_2000, HDD_MONTHLY_2023)));
    SourceDataException e = assertThrows(SourceDataException.class,
        () -> response.dataSets().getDated(HDD_MONTHLY_2000));
    assertTrue(e.getMessage(), e.getMessage().startsWith("SourceDataCoverage"));
    assertEquals(12, response.dataSets().getDated(HDD_MONTHLY_2023).valueCount());
  }

  @Test
  public void aLocationDataResponseSurvivesSerialization() throws Exception {
    // The response includes the unsuppliable 2000 spec, so the test also shows that a stored
    // per-spec failure survives serialization and is thrown again from the copy.
    LocationDataResponse original = api.getLocationData(new LocationDataRequest(
        Location.longLat(new LongLat(13.0, 52.0)),
        new DataSpecs(HDD_MONTHLY_2023, CDD_WEEKLY_LATEST, HDD_MONTHLY_2000)));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(original);
    out.close();
    Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
        .readObject();
    // The copy must be a distinct object yet equal, with the same hash code, so equals and
    // hashCode cover everything the stream restores.
    assertNotSame(original, copy);
    assertEquals(original, copy);
    assertEquals(original.hashCode(), copy.hashCode());
    assertThrows(SourceDataException.class,
        () -> ((LocationDataResponse) copy).dataSets().getDated(HDD_MONTHLY_2000));
  }

  // ---------------------------------------------------------------- checks

  private static void assertLocation(String stationId, LongLat stationLongLat, LongLat target,
      String actualStationId, LongLat actualTarget, Source[] actualSources) {
    assertEquals(stationId, actualStationId);
    assertEquals(target, actualTarget);
    // Exactly one source is expected. Its distance must match, within 1e-6 metres, the distance
    // computed here from the station's position to the target, so for a station-id request it is
    // 0.
    assertEquals(1, actualSources.length);
    Source source = actualSources[0];
    assertEquals(stationId, source.stationId());
    assertEquals(stationLongLat, source.longLat());
    assertEquals(stationLongLat.distanceTo(target).inMetres().value(),
        source.distanceFromTarget().inMetres().value(), 1e-6);
  }

  /** Checks both specs of SPECS against degree days summed here from the daily means. */
  private static void assertDegreeDays(LocationDataResponse response, String stationId) {
    // Builds the twelve calendar months of 2023 from YearMonth lengths; for example, February runs
    // from the 1st to the 28th because 2023 is not a leap year.
    List<DayRange> months = new ArrayList<DayRange>();
    for (int m = 1; m <= 12; m++) {
      months.add(new DayRange(Day.of(2023, m, 1),
          Day.of(2023, m, YearMonth.of(2023, m).lengthOfMonth())));
    }
    // HDD per day at base 15.5 C is max(0, 15.5 - mean): a mean of 10.0 gives 5.5, and a mean of
    // 16.0 gives 0.
    assertValues(stationId, months, mean -> Math.max(0, 15.5 - mean),
        response.dataSets().getDated(HDD_MONTHLY_2023));

    // The latest full weeks end on the last Sunday not after the server's last available day; if
    // that day is already a Sunday, the loop leaves it unchanged.
    Day lastSunday = ApiServerStandIn.lastAvailableDay();
    while (lastSunday.dayOfWeek() != DayOfWeek.SUNDAY) {
      lastSunday = lastSunday.previous();
    }
    List<DayRange> weeks = new ArrayList<DayRange>();
    // Counts w down from 25 so the weeks are listed oldest first, as the response orders them. w =
    // 25 gives the week from lastSunday minus 181 days to lastSunday minus 175 days, and w = 0
    // ends on lastSunday itself.
    for (int w = 25; w >= 0; w--) {
      Day last = lastSunday.minusDays(7 * w);
      weeks.add(new DayRange(last.minusDays(6), last));
    }
    // In Fahrenheit, converted as the stand-in converts (C * 1.8 + 32).
    assertValues(stationId, weeks, mean -> Math.max(0, mean * 1.8 + 32 - 65),
        response.dataSets().getDated(CDD_WEEKLY_LATEST));
  }

  /** Each value = the degree days of its days, summed, then rounded to 0.1 as the stand-in does. */
  private static void assertValues(String stationId, List<DayRange> ranges,
      DoubleUnaryOperator degreeDaysOnDay, DatedDataSet set) {
    // Collects the returned periods first and compares them in order with the expected ones, so a
    // missing, extra or shifted period fails before any value is compared.
    DayRange[] actualRanges = new DayRange[set.valueCount()];
    for (int i = 0; i < actualRanges.length; i++) {
      actualRanges[i] = set.valueAt(i).dayRange();
    }
    assertArrayEquals(ranges.toArray(), actualRanges);
    for (int i = 0; i < ranges.size(); i++) {
      double sum = 0;
      // Sums the daily degree days over the range, inclusive of both ends, from the same daily
      // means the server uses, read through meanTemperatureC.
      for (Day d = ranges.get(i).first(); !d.after(ranges.get(i).last()); d = d.next()) {
        sum += degreeDaysOnDay.applyAsDouble(ApiServerStandIn.meanTemperatureC(stationId, d));
      }
      // Rounds the sum to one decimal as the server does: 123.46 becomes Math.round(1234.6) =
      // 1235, then 123.5. The range string labels any failure.
      assertEquals(ranges.get(i).toString(), Math.round(sum * 10) / 10.0,
          set.valueAt(i).value(), 1e-9);
    }
  }
}

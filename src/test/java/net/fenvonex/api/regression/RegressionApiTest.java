/*
 * Runs regressions through RegressionApi against a local server whose daily temperatures also feed
 * the synthetic usage, so the fit to expect is known in advance. inputData builds 24 monthly
 * periods from a fixed formula, and checkBest asserts that the first regression returned recovers
 * that formula. The tests run with and without an extra predictor and for an unknown station. The
 * server is started once before the tests and stopped after them.
 */
package net.fenvonex.api.regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import net.fenvonex.api.AccountKey;
import net.fenvonex.api.SecurityKey;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.LocationException;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.processing.XmlHttpRequestProcessor;
import net.fenvonex.standin.ApiServerStandIn;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;

/** Regressions run through RegressionApi, XmlHttpRequestProcessor and the stand-in. */
public class RegressionApiTest {

  private static final String STATION = "LONX";
  private static ApiServerStandIn standIn;
  private static RegressionApi api;

  @BeforeClass
  public static void start() {
    // An account key of its own: the processor's rate-limit cache is per account key.
    standIn = ApiServerStandIn.start(0, "regression-api-test", "regression-api-secret", 1000);
    final String url = standIn.url();
    // Every request goes to the same local URL; the final local variable is what lets the lambda
    // capture it.
    api = new RegressionApi(new XmlHttpRequestProcessor.Builder(
        new AccountKey("regression-api-test"), new SecurityKey("regression-api-secret"))
        .setEndpointGetter(request -> url).build());
  }

  @AfterClass
  public static void stop() {
    standIn.stop();
  }

  /**
   * 24 months of 2020-2021, usage = 12 * days + 3.5 * HDD at 15 C [+ 0.8 * occupancy * days]
   * +/- 5, with the HDD taken from the stand-in's own temperatures. The +/- 5 keeps the fits inexact,
   * so that the best one wins on its merits and not on a tie of R2 = 1.
   */
  private static InputData inputData(boolean withOccupancy) {
    InputPeriod[] periods = new InputPeriod[24];
    for (int i = 0; i < periods.length; i++) {
      // Month i counts from January 2020: i / 12 picks the year and i % 12 the month, and the last
      // day is the day before the next month's first. For example, i = 11 gives 1 to 31 December
      // 2020, because i + 1 = 12 rolls over to January 2021.
      Day first = Day.of(2020 + i / 12, 1 + i % 12, 1);
      Day last = Day.of(2020 + (i + 1) / 12, 1 + (i + 1) % 12, 1).previous();
      DayRange range = new DayRange(first, last);
      double hdd = 0;
      // Heating degree days at base 15 C, summed from the same daily means the server uses, so the
      // regression sees exactly these HDD.
      for (Day d = first; !d.after(last); d = d.next()) {
        hdd += Math.max(0, 15 - ApiServerStandIn.meanTemperatureC(STATION, d));
      }
      // Occupancy cycles between 5 and 15 (i = 3 gives 5 + 21 % 11 = 15), so it varies
      // independently of the day count and the HDD.
      double occupancy = 5 + (i * 7) % 11;
      // The alternating +5 and -5 sums to zero over the 24 months, which adds noise without
      // biasing the coefficients.
      double usage = (i % 2 == 0 ? 5 : -5) + 12 * range.dayCount() + 3.5 * hdd
          + (withOccupancy ? 0.8 * occupancy * range.dayCount() : 0);
      periods[i] = new InputPeriod(range, usage);
      if (withOccupancy) {
        periods[i] = periods[i].withExtraPredictor("occupancy", occupancy);
      }
    }
    return new InputData(periods);
  }

  private static Regression checkBest(RegressionResponse response) {
    assertEquals(STATION, response.stationId());
    // The first regression returned must be the recommended one. Its coefficients must match the
    // formula within tolerance, with no cooling part and an R2 near 1 despite the ±5 noise.
    Regression best = response.getRegressions().get(0);
    assertTrue(best.hasTag(RegressionTag.RECOMMENDED));
    assertEquals(Temperature.celsius(15), best.getHeatingFenvoNex().baseTemperature());
    assertEquals(3.5, best.getHeatingFenvoNex().coefficient(), 0.02);
    assertEquals(12, best.baseload().coefficient(), 0.2);
    assertFalse(best.hasCoolingFenvoNex());
    assertEquals(1, best.rSquared(), 1e-3);
    assertEquals(24, best.sampleSize());
    assertEquals(new DayRange(Day.of(2020, 1, 1), Day.of(2021, 12, 31)), best.sampleSpan());
    return best;
  }

  @Test
  public void regressionFindsTheBaseTemperatureAndCoefficientsBehindTheUsage() {
    Regression best = checkBest(api.runRegressions(
        new RegressionRequest(Location.stationId(STATION), inputData(false))));
    assertTrue(best.extraPredictorKeys().isEmpty());

    // An AVERAGE extra predictor enters the fit as value * days.
    best = checkBest(api.runRegressions(new RegressionRequest(Location.stationId(STATION),
        inputData(true), Collections.singletonMap("occupancy", PredictorType.AVERAGE))));
    // The AVERAGE type is reported back as multiplyByNumberOfDays, and the recovered coefficient
    // is the 0.8 per unit of occupancy per day used to build the usage.
    ExtraRegressionComponent occupancy = best.getExtraComponent("occupancy");
    assertEquals(0.8, occupancy.coefficient(), 0.02);
    assertTrue(occupancy.multiplyByNumberOfDays());
  }

  @Test
  public void unknownStationGivesLocationException() {
    // An unknown station id fails as a LocationException flagged as not recognized.
    LocationException e = assertThrows(LocationException.class, () -> api.runRegressions(
        new RegressionRequest(Location.stationId("NOSUCH"), inputData(false))));
    assertTrue(e.isDueToLocationNotRecognized());
  }
}

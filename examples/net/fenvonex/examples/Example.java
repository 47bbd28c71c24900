/*
 * Drives the client end to end from the command line. One XmlHttpRequestProcessor, built from the
 * three arguments, is shared by a DataApi and a RegressionApi. The program fetches monthly heating
 * and weekly cooling degree days for a longitude/latitude and prints them. It then asks which
 * station would serve a postal code, and finally feeds usage figures computed from the monthly
 * heating values into a regression and prints each result.
 */
package net.fenvonex.examples;

import java.util.ArrayList;
import java.util.List;

import net.fenvonex.api.AccountKey;
import net.fenvonex.api.SecurityKey;
import net.fenvonex.api.data.Calculation;
import net.fenvonex.api.data.DataApi;
import net.fenvonex.api.data.DataSpecs;
import net.fenvonex.api.data.DatedDataSet;
import net.fenvonex.api.data.DatedDataSpec;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.LocationDataRequest;
import net.fenvonex.api.data.LocationDataResponse;
import net.fenvonex.api.data.LocationInfoRequest;
import net.fenvonex.api.data.LocationInfoResponse;
import net.fenvonex.api.data.Period;
import net.fenvonex.api.data.Source;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.processing.XmlHttpRequestProcessor;
import net.fenvonex.api.regression.InputData;
import net.fenvonex.api.regression.InputPeriod;
import net.fenvonex.api.regression.Regression;
import net.fenvonex.api.regression.RegressionApi;
import net.fenvonex.api.regression.RegressionRequest;
import net.fenvonex.api.regression.RegressionResponse;
import net.fenvonex.geo.LongLat;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;

/**
 * Fetches degree days and location info and runs a regression through an XmlHttpRequestProcessor
 * pointed at the given URL (e.g. the API server stand-in's), and prints them.
 * <p>
 * Args: {@code url accountKey securityKey}
 */
public final class Example {
  public static void main(String[] args) {
    // Exactly three arguments are needed; any other count prints the usage line and exits with
    // status 2 before any key is built.
    if (args.length != 3) {
      System.err.println("Usage: Example url accountKey securityKey");
      System.exit(2);
    }
    final String url = args[0];
    // The endpoint getter ignores the request it is given, so data and regression requests all go
    // to the one URL from the first argument.
    XmlHttpRequestProcessor processor = new XmlHttpRequestProcessor.Builder(
        new AccountKey(args[1]), new SecurityKey(args[2]))
        .setEndpointGetter(request -> url).build();
    DataApi dataApi = new DataApi(processor);

    // Degree days near Manchester: 24 months of heating, 4 weeks of cooling.
    Location location = Location.longLat(new LongLat(-2.25, 53.45));
    // The same spec objects go into the request and are later used to pull their data sets back
    // out of the response, so they are kept in variables.
    DatedDataSpec hdd = new DatedDataSpec(
        Calculation.heatingDegreeDays(Temperature.celsius(15.5)),
        new MonthlyBreakdown(Period.latestValues(24)));
    DatedDataSpec cdd = new DatedDataSpec(
        Calculation.coolingDegreeDays(Temperature.fahrenheit(65)),
        new WeeklyBreakdown(Period.latestValues(4), DayOfWeek.MONDAY));
    LocationDataResponse data = dataApi.getLocationData(
        new LocationDataRequest(location, new DataSpecs(hdd, cdd)));
    System.out.println("Station " + data.stationId() + " for " + data.targetLongLat());
    // Kept in a variable because its month ranges and values also become the regression input
    // further down.
    DatedDataSet hddSet = data.dataSets().getDated(hdd);
    print("Heating degree days (15.5 C), monthly:", hddSet);
    print("Cooling degree days (65 F), weekly:", data.dataSets().getDated(cdd));

    // Location info for a postal code: the station that would be used, without data.
    LocationInfoResponse info = dataApi.getLocationInfo(
        new LocationInfoRequest(Location.postalCode("10999", "US"), new DataSpecs(hdd)));
    System.out.println("\nPostal code 10999 US: station " + info.stationId() + ", target "
        + info.targetLongLat());
    for (Source source : info.getSources()) {
      System.out.println("  source " + source.stationId() + " at " + source.longLat() + ", "
          + source.distanceFromTarget() + " away");
    }

    // A regression of made-up monthly usage: 40 kWh a day + 5 kWh per HDD, with some noise.
    List<InputPeriod> periods = new ArrayList<InputPeriod>();
    // Builds one input period per monthly heating value, so the regression covers exactly the
    // months returned above.
    for (int i = 0; i < hddSet.valueCount(); i++) {
      DayRange month = hddSet.valueAt(i).dayRange();
      // For a 31-day month with 300 degree days at i = 0, usage is 40*31 + 5*300 + (0 - 2)*30 =
      // 1240 + 1500 - 60 = 2680. The noise term (i*7 % 5 - 2)*30 cycles through -60, 0, +60, -30,
      // +30 as i goes from 0 to 4.
      double usage = 40 * month.dayCount() + 5 * hddSet.valueAt(i).value() + (i * 7 % 5 - 2) * 30;
      periods.add(new InputPeriod(month, usage));
    }
    // Reuses the same processor, so the regression request carries the same keys and goes to the
    // same URL.
    RegressionResponse regressions = new RegressionApi(processor)
        .runRegressions(new RegressionRequest(location, new InputData(periods)));
    System.out.println("\nRegressions for station " + regressions.stationId() + " (best first):");
    for (Regression regression : regressions.getRegressions()) {
      System.out.println("  " + regression + " " + regression.tags());
    }
  }

  /**
   * Prints the title, then one indented line per value, showing its day range and its number.
   */
  private static void print(String title, DatedDataSet set) {
    System.out.println(title);
    for (int i = 0; i < set.valueCount(); i++) {
      System.out.println("  " + set.valueAt(i).dayRange() + ": " + set.valueAt(i).value());
    }
  }
}

/*
 * Turns a request object into an XML string by testing its runtime type and building a tree of
 * XmlElement nodes. getXml picks the root element from the request type. Location requests go
 * through getLocation and getDataSpecs, which calls getCalculation and getBreakdown, and
 * getBreakdown nests getPeriod. Regression requests add their input periods and extra predictor
 * types instead. Free text such as station IDs, postal codes and predictor keys is escaped, while
 * numbers, days and enum values are written through toString unescaped. Any subtype missing from a
 * helper's instanceof chain ends the call with an IllegalArgumentException naming its class.
 */
package net.fenvonex.api.processing;

import net.fenvonex.api.Request;
import net.fenvonex.api.data.Calculation;
import net.fenvonex.api.data.DataSpec;
import net.fenvonex.api.data.DataSpecs;
import net.fenvonex.api.data.DatedBreakdown;
import net.fenvonex.api.data.DatedDataSpec;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.LocationDataRequest;
import net.fenvonex.api.data.LocationInfoRequest;
import net.fenvonex.api.data.Period;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.data.TemperatureUnit;
import net.fenvonex.api.data.impl.CoolingDegreeDaysCalculation;
import net.fenvonex.api.data.impl.DayRangePeriod;
import net.fenvonex.api.data.impl.HeatingDegreeDaysCalculation;
import net.fenvonex.api.data.impl.LatestValuesPeriod;
import net.fenvonex.api.data.impl.LongLatLocation;
import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.PostalCodeLocation;
import net.fenvonex.api.data.impl.StationIdLocation;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.api.regression.InputData;
import net.fenvonex.api.regression.InputPeriod;
import net.fenvonex.api.regression.RegressionRequest;
import net.fenvonex.geo.LongLat;
import net.fenvonex.time.DayRange;

/**
 * Writes requests as XML (scalars as attributes, days as YYYY-MM-DD), for example:
 * 
 * <pre>
 * &lt;LocationDataRequest&gt;
 *   &lt;StationIdLocation stationId="EGLL"/&gt;
 *   &lt;DataSpecs&gt;
 *     &lt;DatedDataSpec key="0"&gt;
 *       &lt;HeatingDegreeDaysCalculation baseTemperature="15.5" unit="C"/&gt;
 *       &lt;MonthlyBreakdown startOfMonth="---01" allowPartialLatest="false"&gt;
 *         &lt;LatestValuesPeriod numberOfValues="12"/&gt;
 *       &lt;/MonthlyBreakdown&gt;
 *     &lt;/DatedDataSpec&gt;
 *   &lt;/DataSpecs&gt;
 * &lt;/LocationDataRequest&gt;</pre>
 * 
 * A LocationInfoRequest is the same with its own root name. The key of each spec is its index in
 * the DataSpecs; the response keys its data sets the same way. A RegressionRequest:
 * 
 * <pre>
 * &lt;RegressionRequest&gt;
 *   &lt;StationIdLocation stationId="EGLL"/&gt;
 *   &lt;InputData&gt;
 *     &lt;InputPeriod first="2023-01-01" last="2023-01-31" usage="1234.5"&gt;
 *       &lt;ExtraPredictor key="occupancy" value="20.0"/&gt;
 *     &lt;/InputPeriod&gt;
 *   &lt;/InputData&gt;
 *   &lt;ExtraPredictorTypes&gt;
 *     &lt;ExtraPredictorType key="occupancy" type="Cumulative"/&gt;
 *   &lt;/ExtraPredictorTypes&gt;
 * &lt;/RegressionRequest&gt;</pre>
 */
final class DefaultRequestToXml implements RequestToXml
{
  /**
   * Escapes text for use in an attribute value or as element text (XmlElement writes values
   * verbatim).
   */
  static String escape(String text)
  {
    // The extra 16 chars leave room for a few escapes before the builder grows, since the output
    // is never shorter than the input. A null text throws NullPointerException here at
    // text.length().
    StringBuilder sB = new StringBuilder(text.length() + 16);
    for (int i = 0, n = text.length(); i < n; i++)
    {
      char c = text.charAt(i);
      // Each special char becomes an entity, so "a<b & c" gives "a&lt;b &amp; c". Tab, newline and
      // carriage return become character references because XML attribute-value normalisation
      // would turn literal ones into spaces.
      switch (c)
      {
        case '&': sB.append("&amp;"); break;
        case '<': sB.append("&lt;"); break;
        case '>': sB.append("&gt;"); break;
        case '"': sB.append("&quot;"); break;
        case '\t': sB.append("&#9;"); break;
        case '\n': sB.append("&#10;"); break;
        case '\r': sB.append("&#13;"); break;
        default: sB.append(c);
      }
    }
    return sB.toString();
  }

  /**
   * Uses the runtime class name, so an unknown Period subclass gives "Unsupported Period type: "
   * followed by that class's fully qualified name.
   */
  private static String getUnsupportedMessage(String what, Object object)
  {
    return "Unsupported " + what + " type: " + object.getClass().getName();
  }

  /**
   * Double.toString gives the shortest text that parses back to the same double, e.g. 15.5 gives
   * "15.5"; large values come out in exponent form (1e7 gives "1.0E7") and NaN gives "NaN".
   */
  private static String toXmlString(double value)
  {
    return Double.toString(value);
  }

  /**
   * Shared by DayRangePeriod and InputPeriod, so both carry the same first/last attribute pair.
   */
  private static void addDayRange(XmlElement element, DayRange dayRange)
  {
    element.addAttribute("first", dayRange.first().toString());
    element.addAttribute("last", dayRange.last().toString());
  }

  /**
   * The caller chooses the element name; longitude is added before latitude.
   */
  private static XmlElement getLongLat(String name, LongLat longLat)
  {
    return new XmlElement(name)
        .addAttribute("longitude", toXmlString(longLat.longitude()))
        .addAttribute("latitude", toXmlString(longLat.latitude()));
  }

  /**
   * Only station ID, long/lat and postal-code locations are supported; the first two string fields
   * are escaped because they are free text.
   */
  private static XmlElement getLocation(Location location)
  {
    if (location instanceof StationIdLocation)
    {
      return new XmlElement("StationIdLocation")
          .addAttribute("stationId", escape(((StationIdLocation)location).stationId()));
    }
    else if (location instanceof LongLatLocation)
    {
      return getLongLat("LongLatLocation", ((LongLatLocation)location).longLat());
    }
    else if (location instanceof PostalCodeLocation)
    {
      PostalCodeLocation postal = (PostalCodeLocation)location;
      return new XmlElement("PostalCodeLocation")
          .addAttribute("postalCode", escape(postal.postalCode()))
          .addAttribute("countryCode", escape(postal.countryCode()));
    }
    throw new IllegalArgumentException(getUnsupportedMessage("Location", location));
  }

  /**
   * Both degree-day kinds write the same attributes and differ only in element name, so the branch
   * picks the name and base temperature and the attributes are added once after it.
   */
  private static XmlElement getCalculation(Calculation calculation)
  {
    XmlElement element;
    Temperature baseTemperature;
    if (calculation instanceof HeatingDegreeDaysCalculation)
    {
      element = new XmlElement("HeatingDegreeDaysCalculation");
      baseTemperature = ((HeatingDegreeDaysCalculation)calculation).baseTemperature();
    }
    else if (calculation instanceof CoolingDegreeDaysCalculation)
    {
      element = new XmlElement("CoolingDegreeDaysCalculation");
      baseTemperature = ((CoolingDegreeDaysCalculation)calculation).baseTemperature();
    }
    else
    {
      throw new IllegalArgumentException(getUnsupportedMessage("Calculation", calculation));
    }
    return element
        .addAttribute("baseTemperature", toXmlString(baseTemperature.value()))
        .addAttribute("unit", getUnitString(baseTemperature.unit()));
  }

  /**
   * Any unit other than FAHRENHEIT, including null, is written as "C".
   */
  private static String getUnitString(TemperatureUnit unit)
  {
    return unit == TemperatureUnit.FAHRENHEIT ? "F" : "C";
  }

  private static XmlElement getPeriod(Period period)
  {
    if (period instanceof LatestValuesPeriod)
    {
      return new XmlElement("LatestValuesPeriod")
          .addAttribute("numberOfValues", ((LatestValuesPeriod)period).numberOfValues());
    }
    else if (period instanceof DayRangePeriod)
    {
      XmlElement element = new XmlElement("DayRangePeriod");
      addDayRange(element, ((DayRangePeriod)period).dayRange());
      return element;
    }
    throw new IllegalArgumentException(getUnsupportedMessage("Period", period));
  }

  /**
   * The branch sets the type-specific start attribute and the period. allowPartialLatest is read
   * through the DatedBreakdown interface, so it is added once afterwards, and the period element
   * is nested last as the only child.
   */
  private static XmlElement getBreakdown(DatedBreakdown breakdown)
  {
    XmlElement element;
    Period period;
    if (breakdown instanceof WeeklyBreakdown)
    {
      WeeklyBreakdown weekly = (WeeklyBreakdown)breakdown;
      element = new XmlElement("WeeklyBreakdown")
          .addAttribute("firstDayOfWeek", weekly.firstDayOfWeek().toString());
      period = weekly.period();
    }
    else if (breakdown instanceof MonthlyBreakdown)
    {
      MonthlyBreakdown monthly = (MonthlyBreakdown)breakdown;
      element = new XmlElement("MonthlyBreakdown")
          .addAttribute("startOfMonth", monthly.startOfMonth().toString());
      period = monthly.period();
    }
    else if (breakdown instanceof YearlyBreakdown)
    {
      YearlyBreakdown yearly = (YearlyBreakdown)breakdown;
      element = new XmlElement("YearlyBreakdown")
          .addAttribute("startOfYear", yearly.startOfYear().toString());
      period = yearly.period();
    }
    else
    {
      throw new IllegalArgumentException(getUnsupportedMessage("DatedBreakdown", breakdown));
    }
    element.addAttribute("allowPartialLatest", Boolean.toString(breakdown.allowPartialLatest()));
    return element.addChild(getPeriod(period));
  }

  private static XmlElement getDataSpecs(DataSpecs dataSpecs)
  {
    XmlElement element = new XmlElement("DataSpecs");
    // The key is the loop position i, so reordering the specs changes their keys. A DataSpecs with
    // no specs gives an empty DataSpecs element.
    for (int i = 0, n = dataSpecs.count(); i < n; i++)
    {
      DataSpec spec = dataSpecs.get(i);
      // Only dated specs are supported. One unsupported spec aborts the whole call, and no partial
      // XML is returned.
      if (!(spec instanceof DatedDataSpec))
        throw new IllegalArgumentException(getUnsupportedMessage("DataSpec", spec));
      DatedDataSpec datedSpec = (DatedDataSpec)spec;
      element.newChild("DatedDataSpec")
          .addAttribute("key", i)
          .addChild(getCalculation(datedSpec.calculation()))
          .addChild(getBreakdown(datedSpec.breakdown()));
    }
    return element;
  }

  /**
   * Shared by LocationDataRequest and LocationInfoRequest, which differ only in the root name.
   */
  private static XmlElement getLocationRequest(String name, Location location, DataSpecs dataSpecs)
  {
    return new XmlElement(name)
        .addChild(getLocation(location))
        .addChild(getDataSpecs(dataSpecs));
  }

  private static XmlElement getRegressionRequest(RegressionRequest request)
  {
    XmlElement element = new XmlElement("RegressionRequest")
        .addChild(getLocation(request.location()));
    InputData inputData = request.inputData();
    // The InputData element is added even when there are no periods.
    XmlElement inputDataElement = element.newChild("InputData");
    for (int i = 0, n = inputData.periodCount(); i < n; i++)
    {
      InputPeriod period = inputData.periodAt(i);
      XmlElement periodElement = inputDataElement.newChild("InputPeriod");
      addDayRange(periodElement, period.dayRange());
      periodElement.addAttribute("usage", toXmlString(period.usage()));
      // Each period writes only its own extra predictor keys, in the order its key collection
      // gives them.
      for (String key : period.extraPredictorKeys())
      {
        periodElement.newChild("ExtraPredictor")
            .addAttribute("key", escape(key))
            .addAttribute("value", toXmlString(period.getExtraPredictor(key)));
      }
    }
    XmlElement typesElement = element.newChild("ExtraPredictorTypes");
    // Types are listed for the keys of the whole InputData rather than per period. The type is
    // written through toString unescaped.
    for (String key : inputData.extraPredictorKeys())
    {
      typesElement.newChild("ExtraPredictorType")
          .addAttribute("key", escape(key))
          .addAttribute("type", request.extraPredictorType(key).toString());
    }
    return element;
  }

  public String getXml(Request request)
  {
    // A null request is rejected before any type test.
    Check.notNull(request, "request");

    XmlElement element;
    if (request instanceof LocationDataRequest)
    {
      LocationDataRequest r = (LocationDataRequest)request;
      element = getLocationRequest("LocationDataRequest", r.location(), r.dataSpecs());
    }
    else if (request instanceof LocationInfoRequest)
    {
      LocationInfoRequest r = (LocationInfoRequest)request;
      element = getLocationRequest("LocationInfoRequest", r.location(), r.dataSpecs());
    }
    else if (request instanceof RegressionRequest)
    {
      element = getRegressionRequest((RegressionRequest)request);
    }
    else
    {
      throw new IllegalArgumentException(getUnsupportedMessage("Request", request));
    }
    // The whole tree is serialised only after every helper has succeeded, so a failure leaves no
    // output.
    return element.toXmlString();
  }
}

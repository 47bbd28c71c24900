/*
 * Parses the decoded request bytes into a DOM, requiring a RequestEnvelope root whose SecurityInfo
 * child carries the account key. It then dispatches on the envelope's first child that is not
 * SecurityInfo to a location-data, location-info or regression answer. Each answer first resolves
 * a station by ID, by postal code or as the nearest one to a longitude and latitude. Degree days
 * for each range are summed day by day from ApiServerStandIn's mean temperature, converted to
 * Fahrenheit when the unit is F, and rounded to 0.1. Regressions come from RegressionFitter, and
 * the answers are written through Out, which nests elements with start and end calls. A
 * BadRequestException raised while answering becomes a FailureResponse with its code, its message
 * and the request units left.
 */
package net.fenvonex.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import net.fenvonex.api.data.DatedBreakdown;
import net.fenvonex.api.data.Period;
import net.fenvonex.api.data.TemperatureUnit;
import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.api.regression.ExtraRegressionComponent;
import net.fenvonex.api.regression.FenvoNexRegressionComponent;
import net.fenvonex.api.regression.InputData;
import net.fenvonex.api.regression.InputPeriod;
import net.fenvonex.api.regression.PredictorType;
import net.fenvonex.api.regression.Regression;
import net.fenvonex.api.regression.RegressionComponent;
import net.fenvonex.api.regression.RegressionTag;
import net.fenvonex.geo.LongLat;
import net.fenvonex.standin.ApiServerStandIn.BadRequestException;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.MaybeEmptyDayRanges;
import net.fenvonex.time.StartOfMonth;
import net.fenvonex.time.StartOfYear;

/**
 * Reads the request XML of the API server stand-in with DOM and writes its answers with StAX, in
 * the formats of the client's DefaultRequestToXml / DefaultXmlRequestWrapper /
 * DefaultResponseParser.
 */
final class RequestAnswerer {
  private RequestAnswerer() {
  }

  // ---------------------------------------------------------------- the envelope

  /** Parses the decoded request bytes and returns the RequestEnvelope element. */
  static Element parseEnvelope(byte[] requestBytes) throws BadRequestException {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      root = builder.parse(new ByteArrayInputStream(requestBytes)).getDocumentElement();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    } catch (SAXException e) {
      throw new BadRequestException("InvalidRequest", "The request is not XML: " + e.getMessage());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    if (!"RequestEnvelope".equals(root.getTagName())) {
      throw new BadRequestException("InvalidRequest",
          "Expected a RequestEnvelope, not " + root.getTagName() + ".");
    }
    return root;
  }

  static String accountKey(Element envelope) throws BadRequestException {
    return attr(child(envelope, "SecurityInfo"), "accountKey");
  }

  /** The response XML for the request in the envelope; unitsLeft goes in its metadata. */
  static String answer(Element envelope, int unitsLeft) {
    try {
      Element request = requestElement(envelope);
      String type = request.getTagName();
      if ("LocationDataRequest".equals(type)) {
        return locationData(request, unitsLeft);
      } else if ("LocationInfoRequest".equals(type)) {
        return locationInfo(request, unitsLeft);
      } else if ("RegressionRequest".equals(type)) {
        return regression(request, unitsLeft);
      }
      throw new BadRequestException("InvalidRequest", "Unknown request type " + type + ".");
    } catch (BadRequestException e) {
      return failureXml(unitsLeft, e.code, e.getMessage());
    }
  }

  private static Element requestElement(Element envelope) throws BadRequestException {
    for (Element e : children(envelope)) {
      if (!"SecurityInfo".equals(e.getTagName())) {
        return e;
      }
    }
    throw new BadRequestException("InvalidRequest", "The RequestEnvelope holds no request.");
  }

  // ---------------------------------------------------------------- locations

  /** The station to use and the target LongLat. */
  static final class Resolved {
    final Station station;
    final LongLat target;

    Resolved(Station station, LongLat target) {
      this.station = station;
      this.target = target;
    }
  }

  static Resolved resolveLocation(Element request) throws BadRequestException {
    for (Element e : children(request)) {
      String type = e.getTagName();
      if ("StationIdLocation".equals(type)) {
        String stationId = attr(e, "stationId");
        Station station = Station.byIdOrNull(stationId);
        if (station == null) {
          throw new BadRequestException("LocationNotRecognized",
              "No station with ID " + stationId + ".");
        }
        return new Resolved(station, station.longLat);
      } else if ("PostalCodeLocation".equals(type)) {
        String postalCode = attr(e, "postalCode");
        String countryCode = attr(e, "countryCode");
        Station station = Station.byPostalCodeOrNull(postalCode, countryCode);
        if (station == null) {
          throw new BadRequestException("LocationNotRecognized",
              "Postal code " + postalCode + " in " + countryCode + " is not recognized.");
        }
        return new Resolved(station, station.longLat);
      } else if ("LongLatLocation".equals(type)) {
        LongLat target;
        try {
          target = new LongLat(number(e, "longitude"), number(e, "latitude"));
        } catch (IllegalArgumentException ex) {
          throw new BadRequestException("InvalidRequest", ex.getMessage());
        }
        Station station = Station.nearestOrNull(target);
        if (station == null) {
          throw new BadRequestException("LocationNotSupported",
              "No station within " + (int) Station.MAX_DISTANCE_KM + " km of " + target + ".");
        }
        return new Resolved(station, target);
      }
    }
    throw new BadRequestException("InvalidRequest", "The request holds no location.");
  }

  // ---------------------------------------------------------------- data specs

  /** One DatedDataSpec of a request. */
  static final class Spec {
    final String key;
    final boolean heating;
    final double baseTemperature;
    final boolean fahrenheit;
    final DatedBreakdown breakdown;

    Spec(String key, boolean heating, double baseTemperature, boolean fahrenheit,
        DatedBreakdown breakdown) {
      this.key = key;
      this.heating = heating;
      this.baseTemperature = baseTemperature;
      this.fahrenheit = fahrenheit;
      this.breakdown = breakdown;
    }
  }

  static List<Spec> readSpecs(Element request) throws BadRequestException {
    List<Spec> specs = new ArrayList<Spec>();
    for (Element specElement : children(child(request, "DataSpecs"))) {
      if (!"DatedDataSpec".equals(specElement.getTagName())) {
        throw new BadRequestException("InvalidRequest",
            "Unsupported data spec " + specElement.getTagName() + ".");
      }
      String key = attr(specElement, "key");
      Element calculation = null;
      Element breakdown = null;
      for (Element e : children(specElement)) {
        if (e.getTagName().endsWith("Calculation")) {
          calculation = e;
        } else if (e.getTagName().endsWith("Breakdown")) {
          breakdown = e;
        }
      }
      if (calculation == null || breakdown == null) {
        throw new BadRequestException("InvalidRequest",
            "Data spec " + key + " needs a calculation and a breakdown.");
      }
      boolean heating;
      if ("HeatingDegreeDaysCalculation".equals(calculation.getTagName())) {
        heating = true;
      } else if ("CoolingDegreeDaysCalculation".equals(calculation.getTagName())) {
        heating = false;
      } else {
        throw new BadRequestException("InvalidRequest",
            "Unsupported calculation " + calculation.getTagName() + ".");
      }
      String unit = attr(calculation, "unit");
      if (!"C".equals(unit) && !"F".equals(unit)) {
        throw new BadRequestException("InvalidRequest", "Unknown temperature unit " + unit + ".");
      }
      specs.add(new Spec(key, heating, number(calculation, "baseTemperature"), "F".equals(unit),
          readBreakdown(breakdown)));
    }
    return specs;
  }

  /** Builds the library's own breakdown object, so its toDayRanges gives the ranges to sum. */
  private static DatedBreakdown readBreakdown(Element e) throws BadRequestException {
    try {
      Period period = readPeriod(child(e, null));
      boolean allowPartialLatest = Boolean.parseBoolean(e.getAttribute("allowPartialLatest"));
      String type = e.getTagName();
      if ("WeeklyBreakdown".equals(type)) {
        return new WeeklyBreakdown(period, DayOfWeek.fromString(attr(e, "firstDayOfWeek")))
            .withAllowPartialLatest(allowPartialLatest);
      } else if ("MonthlyBreakdown".equals(type)) {
        return new MonthlyBreakdown(period, StartOfMonth.fromString(attr(e, "startOfMonth")))
            .withAllowPartialLatest(allowPartialLatest);
      } else if ("YearlyBreakdown".equals(type)) {
        return new YearlyBreakdown(period, StartOfYear.fromString(attr(e, "startOfYear")))
            .withAllowPartialLatest(allowPartialLatest);
      }
      throw new BadRequestException("InvalidRequest", "Unsupported breakdown " + type + ".");
    } catch (IllegalArgumentException ex) {
      throw new BadRequestException("InvalidRequest", "Invalid breakdown: " + ex.getMessage());
    }
  }

  private static Period readPeriod(Element e) throws BadRequestException {
    if ("LatestValuesPeriod".equals(e.getTagName())) {
      return Period.latestValues(integer(e, "numberOfValues"));
    } else if ("DayRangePeriod".equals(e.getTagName())) {
      return Period.dayRange(new DayRange(day(e, "first"), day(e, "last")));
    }
    throw new BadRequestException("InvalidRequest", "Unsupported period " + e.getTagName() + ".");
  }

  /** All the data the stand-in has: from ApiServerStandIn.firstAvailableDay() to yesterday. */
  static DayRange availableRange() {
    return new DayRange(ApiServerStandIn.firstAvailableDay(), ApiServerStandIn.lastAvailableDay());
  }

  /** The degree days on one day, in the base temperature's unit. */
  static double degreeDays(Station station, LocalDate date, boolean heating,
      double baseTemperature, boolean fahrenheit) {
    double mean = ApiServerStandIn.meanTemperatureC(station, date);
    if (fahrenheit) {
      mean = mean * 1.8 + 32;
    }
    return Math.max(0, heating ? baseTemperature - mean : mean - baseTemperature);
  }

  /** The degree days summed over the range, rounded to 0.1. */
  static double degreeDays(Station station, DayRange range, boolean heating,
      double baseTemperature, boolean fahrenheit) {
    LocalDate last = toLocalDate(range.last());
    double sum = 0;
    for (LocalDate d = toLocalDate(range.first()); !d.isAfter(last); d = d.plusDays(1)) {
      sum += degreeDays(station, d, heating, baseTemperature, fahrenheit);
    }
    return Math.round(sum * 10) / 10.0;
  }

  static LocalDate toLocalDate(Day day) {
    return LocalDate.of(day.year(), day.monthOfYear(), day.dayOfMonth());
  }

  // ---------------------------------------------------------------- answers

  private static String locationData(Element request, int unitsLeft)
      throws BadRequestException {
    Resolved resolved = resolveLocation(request);
    List<Spec> specs = readSpecs(request);
    DayRange available = availableRange();
    Out out = new Out();
    startLocationResponse(out, "LocationDataResponse", resolved, unitsLeft);
    out.start("DataSets");
    for (Spec spec : specs) {
      MaybeEmptyDayRanges ranges = spec.breakdown.toDayRanges(available);
      if (ranges.isEmpty()) {
        out.empty("Failure").attr("key", spec.key).attr("code", "SourceDataCoverage")
            .attr("message", "Station " + resolved.station.id + " has no data for "
                + spec.breakdown + " (data from " + available.first() + " to "
                + available.last() + ").");
        continue;
      }
      out.start("DatedDataSet").attr("key", spec.key).attr("percentageEstimated", 0.0);
      for (DayRange range : ranges) {
        out.empty("Value").attr("first", range.first().toString())
            .attr("last", range.last().toString())
            .attr("value", degreeDays(resolved.station, range, spec.heating,
                spec.baseTemperature, spec.fahrenheit))
            .attr("percentageEstimated", 0.0);
      }
      out.end();
    }
    out.end();
    out.end();
    return out.done();
  }

  private static String locationInfo(Element request, int unitsLeft)
      throws BadRequestException {
    Resolved resolved = resolveLocation(request);
    readSpecs(request);
    Out out = new Out();
    startLocationResponse(out, "LocationInfoResponse", resolved, unitsLeft);
    out.end();
    return out.done();
  }

  /** How many regressions a RegressionResponse holds at most. */
  static final int MAX_REGRESSIONS = 5;

  private static String regression(Element request, int unitsLeft) throws BadRequestException {
    final Resolved resolved = resolveLocation(request);
    InputData inputData = readInputData(child(request, "InputData"));
    Map<String, PredictorType> types = new HashMap<String, PredictorType>();
    for (Element e : children(child(request, "ExtraPredictorTypes"))) {
      try {
        types.put(attr(e, "key"), PredictorType.fromString(attr(e, "type")));
      } catch (IllegalArgumentException ex) {
        throw new BadRequestException("InvalidRequest", ex.getMessage());
      }
    }
    if (!types.keySet().equals(inputData.extraPredictorKeys())) {
      throw new BadRequestException("InvalidRequest",
          "ExtraPredictorTypes must give one type for each extra-predictor key.");
    }
    DayRange available = availableRange();
    DayRange inputRange = inputData.fullRange();
    if (inputRange.first().before(available.first()) || inputRange.last().after(available.last())) {
      throw new BadRequestException("SourceDataCoverage", "Station " + resolved.station.id
          + " has data from " + available.first() + " to "
          + available.last() + ", not for all the input data ("
          + inputRange.first() + " to " + inputRange.last() + ").");
    }
    List<Regression> regressions = RegressionFitter.fit(inputData, types,
        new ToDoubleFunction<Day>() {
          @Override
          public double applyAsDouble(Day day) {
            return ApiServerStandIn.meanTemperatureC(resolved.station, toLocalDate(day));
          }
        }, MAX_REGRESSIONS);
    Out out = new Out();
    startLocationResponse(out, "RegressionResponse", resolved, unitsLeft);
    out.start("Regressions");
    for (Regression r : regressions) {
      out.start("Regression").attr("sampleSize", Integer.toString(r.sampleSize()))
          .attr("sampleDays", Integer.toString(r.sampleDays()))
          .attr("sampleSpanFirst", r.sampleSpan().first().toString())
          .attr("sampleSpanLast", r.sampleSpan().last().toString())
          .attr("rSquared", r.rSquared())
          .attr("adjustedRSquared", r.adjustedRSquared())
          .attr("crossValidatedRSquared", r.crossValidatedRSquared())
          .attr("standardError", r.standardError())
          .attr("cvrmse", r.cvrmse());
      component(out.empty("Baseload"), r.baseload());
      if (r.hasHeatingFenvoNex()) {
        fenvoNex(out.empty("HeatingDegreeDays"), r.getHeatingFenvoNex());
      }
      if (r.hasCoolingFenvoNex()) {
        fenvoNex(out.empty("CoolingDegreeDays"), r.getCoolingFenvoNex());
      }
      for (String key : r.extraPredictorKeys()) {
        ExtraRegressionComponent extra = r.getExtraComponent(key);
        component(out.empty("ExtraComponent").attr("key", key)
            .attr("multiplyByNumberOfDays", Boolean.toString(extra.multiplyByNumberOfDays())),
            extra);
      }
      for (RegressionTag tag : r.tags()) {
        out.empty("Tag").attr("name", tag.name());
      }
      out.end();
    }
    out.end();
    out.end();
    return out.done();
  }

  private static InputData readInputData(Element e) throws BadRequestException {
    List<InputPeriod> periods = new ArrayList<InputPeriod>();
    try {
      for (Element p : children(e)) {
        InputPeriod period = new InputPeriod(new DayRange(day(p, "first"), day(p, "last")),
            number(p, "usage"));
        for (Element extra : children(p)) {
          period = period.withExtraPredictor(attr(extra, "key"), number(extra, "value"));
        }
        periods.add(period);
      }
      return new InputData(periods);
    } catch (IllegalArgumentException ex) {
      throw new BadRequestException("InvalidRequest", "Invalid input data: " + ex.getMessage());
    }
  }

  private static void fenvoNex(Out out, FenvoNexRegressionComponent c) {
    out.attr("baseTemperature", c.baseTemperature().value())
        .attr("unit", c.baseTemperature().unit() == TemperatureUnit.FAHRENHEIT ? "F" : "C")
        .attr("sampleTotal", c.sampleFenvoNexTotal());
    component(out, c);
  }

  private static void component(Out out, RegressionComponent c) {
    out.attr("coefficient", c.coefficient())
        .attr("standardError", c.coefficientStandardError())
        .attr("pValue", c.coefficientPValue());
  }

  /** Starts the root and writes the metadata, the target and the sources. */
  private static void startLocationResponse(Out out, String root, Resolved resolved,
      int unitsLeft) {
    out.start(root).attr("stationId", resolved.station.id);
    metadata(out, unitsLeft);
    out.empty("TargetLongLat").attr("longitude", resolved.target.longitude())
        .attr("latitude", resolved.target.latitude());
    out.start("Sources");
    out.empty("Source").attr("stationId", resolved.station.id)
        .attr("longitude", resolved.station.longLat.longitude())
        .attr("latitude", resolved.station.longLat.latitude())
        .attr("distanceFromTargetMetres",
            resolved.station.longLat.distanceTo(resolved.target).inMetres().value());
    out.end();
  }

  private static void metadata(Out out, int unitsLeft) {
    out.start("Metadata");
    out.empty("RateLimit").attr("requestUnitsAvailable", Integer.toString(unitsLeft));
    out.end();
  }

  static String failureXml(int unitsLeft, String code, String message) {
    Out out = new Out();
    out.start("FailureResponse");
    metadata(out, unitsLeft);
    out.empty("Failure").attr("code", code).attr("message", message);
    out.end();
    return out.done();
  }

  // ---------------------------------------------------------------- DOM reading

  static List<Element> children(Element parent) {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        list.add((Element) n);
      }
    }
    return list;
  }

  /** The first child element with this name (any name if null). */
  static Element child(Element parent, String name) throws BadRequestException {
    for (Element e : children(parent)) {
      if (name == null || name.equals(e.getTagName())) {
        return e;
      }
    }
    throw new BadRequestException("InvalidRequest", parent.getTagName() + " has no "
        + (name == null ? "child" : name) + " element.");
  }

  static String attr(Element e, String name) throws BadRequestException {
    if (!e.hasAttribute(name)) {
      throw new BadRequestException("InvalidRequest",
          e.getTagName() + " has no " + name + " attribute.");
    }
    return e.getAttribute(name);
  }

  static double number(Element e, String name) throws BadRequestException {
    try {
      return Double.parseDouble(attr(e, name));
    } catch (NumberFormatException ex) {
      throw new BadRequestException("InvalidRequest",
          e.getTagName() + " has an invalid " + name + ".");
    }
  }

  static int integer(Element e, String name) throws BadRequestException {
    try {
      return Integer.parseInt(attr(e, name));
    } catch (NumberFormatException ex) {
      throw new BadRequestException("InvalidRequest",
          e.getTagName() + " has an invalid " + name + ".");
    }
  }

  static Day day(Element e, String name) throws BadRequestException {
    try {
      return Day.fromString(attr(e, name));
    } catch (IllegalArgumentException ex) {
      throw new BadRequestException("InvalidRequest",
          e.getTagName() + " has an invalid " + name + ".");
    }
  }

  // ---------------------------------------------------------------- StAX writing

  /** A thin StAX writer: elements, escaped attributes, numbers by Double.toString. */
  static final class Out {
    private final StringWriter text = new StringWriter();
    private final XMLStreamWriter w;

    Out() {
      try {
        w = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
        w.writeStartDocument("UTF-8", "1.0");
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
    }

    Out start(String name) {
      try {
        w.writeStartElement(name);
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
      return this;
    }

    Out empty(String name) {
      try {
        w.writeEmptyElement(name);
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
      return this;
    }

    Out attr(String name, String value) {
      try {
        w.writeAttribute(name, value);
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
      return this;
    }

    Out attr(String name, double value) {
      return attr(name, Double.toString(value));
    }

    Out end() {
      try {
        w.writeEndElement();
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
      return this;
    }

    String done() {
      try {
        w.writeEndDocument();
        w.close();
      } catch (XMLStreamException e) {
        throw new IllegalStateException(e);
      }
      return text.toString();
    }
  }
}

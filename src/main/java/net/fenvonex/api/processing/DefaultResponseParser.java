/*
 * Parses a response XML stream with SAX, checking it against the request it answers, and turns it
 * into one of four response types. parseResponse feeds the stream to a fresh Handler. The Handler
 * records the root name on the first start tag and collects metadata, target location, sources,
 * data sets and regressions into its fields as elements open and close. It builds the response
 * when the root element closes. The request is needed to match each data-set key to its DataSpec
 * and to check that every spec was answered exactly once. Missing attributes and structural errors
 * raise SAXException inside the handler, which parseResponse rethrows as IllegalArgumentException.
 */
package net.fenvonex.api.processing;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import net.fenvonex.api.Failure;
import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.RateLimit;
import net.fenvonex.api.Request;
import net.fenvonex.api.Response;
import net.fenvonex.api.ResponseMetadata;
import net.fenvonex.api.data.DataSets;
import net.fenvonex.api.data.DataSpec;
import net.fenvonex.api.data.DataSpecs;
import net.fenvonex.api.data.DatedDataSet;
import net.fenvonex.api.data.DatedDataValue;
import net.fenvonex.api.data.LocationDataRequest;
import net.fenvonex.api.data.LocationDataResponse;
import net.fenvonex.api.data.LocationInfoResponse;
import net.fenvonex.api.data.Source;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.regression.BaseloadRegressionComponent;
import net.fenvonex.api.regression.ExtraRegressionComponent;
import net.fenvonex.api.regression.FenvoNexRegressionComponent;
import net.fenvonex.api.regression.Regression;
import net.fenvonex.api.regression.RegressionComponent;
import net.fenvonex.api.regression.RegressionResponse;
import net.fenvonex.api.regression.RegressionTag;
import net.fenvonex.geo.Distance;
import net.fenvonex.geo.LongLat;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;

/**
 * Reads the response XML. All values are attributes (days as YYYY-MM-DD); every response starts
 * with its metadata:
 * 
 * <pre>
 * &lt;LocationDataResponse stationId="EGLL"&gt;
 *   &lt;Metadata&gt;&lt;RateLimit requestUnitsAvailable="57"/&gt;&lt;/Metadata&gt;
 *   &lt;TargetLongLat longitude="-0.45" latitude="51.47"/&gt;
 *   &lt;Sources&gt;
 *     &lt;Source stationId="EGLL" longitude="-0.45" latitude="51.47" distanceFromTargetMetres="0.0"/&gt;
 *   &lt;/Sources&gt;
 *   &lt;DataSets&gt;
 *     &lt;DatedDataSet key="0" percentageEstimated="0.0"&gt;
 *       &lt;Value first="2024-01-01" last="2024-01-31" value="310.5" percentageEstimated="0.0"/&gt;
 *     &lt;/DatedDataSet&gt;
 *     &lt;Failure key="1" code="SourceDataCoverage" message="..."/&gt;
 *   &lt;/DataSets&gt;
 * &lt;/LocationDataResponse&gt;</pre>
 * 
 * The key of each data set is the index of its spec in the request's DataSpecs. A
 * LocationInfoResponse is the same without DataSets. A FailureResponse holds the metadata and
 * {@code <Failure code="..." message="..."/>}. A RegressionResponse has, in place of DataSets:
 * 
 * <pre>
 * &lt;Regressions&gt;
 *   &lt;Regression sampleSize="12" sampleDays="365" sampleSpanFirst="2023-01-01"
 *       sampleSpanLast="2023-12-31" rSquared="0.95" adjustedRSquared="0.94"
 *       crossValidatedRSquared="0.91" standardError="12.3" cvrmse="0.05"&gt;
 *     &lt;Baseload coefficient="10.2" standardError="1.1" pValue="0.001"/&gt;
 *     &lt;HeatingDegreeDays baseTemperature="15.5" unit="C" sampleTotal="2100.5"
 *         coefficient="1.9" standardError="0.1" pValue="0.0001"/&gt;
 *     &lt;CoolingDegreeDays .../&gt;
 *     &lt;ExtraComponent key="occupancy" multiplyByNumberOfDays="false"
 *         coefficient="0.4" standardError="0.1" pValue="0.03"/&gt;
 *     &lt;Tag name="RECOMMENDED"/&gt;
 *   &lt;/Regression&gt;
 * &lt;/Regressions&gt;</pre>
 * 
 * (Heating, cooling, extra components and tags are optional; the regressions come best first.)
 * <p>XML that can't be read, or that doesn't fit the request, gives a RuntimeException.</p>
 */
final class DefaultResponseParser implements ResponseParser
{
  private static String getAttribute(Attributes attributes, String qName, String name)
      throws SAXException
  {
    // Only a missing attribute fails; an attribute that is present but empty is returned as is.
    String value = attributes.getValue(name);
    if (value == null)
      throw new SAXException("Element " + qName + " has no " + name + " attribute.");
    return value;
  }

  private static double getDouble(Attributes attributes, String qName, String name)
      throws SAXException
  {
    // Double.parseDouble accepts forms such as "1.0E7" and "NaN", and bad text throws
    // NumberFormatException rather than SAXException.
    return Double.parseDouble(getAttribute(attributes, qName, name));
  }

  private static int getInt(Attributes attributes, String qName, String name)
      throws SAXException
  {
    // Integer.parseInt rejects decimal text such as "12.0" with NumberFormatException.
    return Integer.parseInt(getAttribute(attributes, qName, name));
  }

  private static Day getDay(Attributes attributes, String qName, String name)
      throws SAXException
  {
    return Day.fromString(getAttribute(attributes, qName, name));
  }

  private static LongLat getLongLat(Attributes attributes, String qName) throws SAXException
  {
    return new LongLat(getDouble(attributes, qName, "longitude"),
        getDouble(attributes, qName, "latitude"));
  }

  private static Failure getFailure(Attributes attributes, String qName) throws SAXException
  {
    return new Failure(getAttribute(attributes, qName, "code"),
        getAttribute(attributes, qName, "message"));
  }

  private static Temperature getTemperature(Attributes attributes, String qName)
      throws SAXException
  {
    double value = getDouble(attributes, qName, "baseTemperature");
    String unit = getAttribute(attributes, qName, "unit");
    // The unit match is exact and case-sensitive, so "c" is rejected like any other unknown unit.
    if (unit.equals("C"))
      return Temperature.celsius(value);
    else if (unit.equals("F"))
      return Temperature.fahrenheit(value);
    throw new SAXException("Unknown temperature unit: " + StringUtil.getLogSafe(unit));
  }

  /**
   * The self-referencing bound makes each chained setter return T, so callers keep the concrete
   * builder type and can go on to subtype setters such as setBaseTemperature or
   * setMultiplyByNumberOfDays.
   */
  private static <T extends RegressionComponent.Builder<T>> T setCoefficients(T builder,
      Attributes attributes, String qName) throws SAXException
  {
    return builder
        .setCoefficient(getDouble(attributes, qName, "coefficient"))
        .setCoefficientStandardError(getDouble(attributes, qName, "standardError"))
        .setCoefficientPValue(getDouble(attributes, qName, "pValue"));
  }

  /**
   * Used for both HeatingDegreeDays and CoolingDegreeDays. Besides the coefficient triple, each
   * needs baseTemperature, unit and sampleTotal.
   */
  private static FenvoNexRegressionComponent getFenvoNexComponent(Attributes attributes,
      String qName) throws SAXException
  {
    return setCoefficients(new FenvoNexRegressionComponent.Builder(), attributes, qName)
        .setBaseTemperature(getTemperature(attributes, qName))
        .setSampleFenvoNexTotal(getDouble(attributes, qName, "sampleTotal"))
        .build();
  }

  /**
   * Returns the builder unbuilt, because the child components and tags must be added before the
   * Regression end tag builds it. All nine attributes are required.
   */
  private static Regression.Builder newRegressionBuilder(Attributes attributes, String qName)
      throws SAXException
  {
    return new Regression.Builder()
        .setSampleSize(getInt(attributes, qName, "sampleSize"))
        .setSampleDays(getInt(attributes, qName, "sampleDays"))
        .setSampleSpan(new DayRange(getDay(attributes, qName, "sampleSpanFirst"),
            getDay(attributes, qName, "sampleSpanLast")))
        .setRSquared(getDouble(attributes, qName, "rSquared"))
        .setAdjustedRSquared(getDouble(attributes, qName, "adjustedRSquared"))
        .setCrossValidatedRSquared(getDouble(attributes, qName, "crossValidatedRSquared"))
        .setStandardError(getDouble(attributes, qName, "standardError"))
        .setCvrmse(getDouble(attributes, qName, "cvrmse"));
  }

  /**
   * Reads every response type; the root element says which one it is.
   */
  private static final class Handler extends SimpleSaxHandler
  {
    /**
     * Consulted only to map data-set keys to specs and to check that they are complete.
     */
    private final Request request;
    /**
     * Null until the first start tag, then fixed. Its end tag triggers buildResponse.
     */
    private String rootName;
    /**
     * Stays null unless the root element closes.
     */
    private Response response;

    private ResponseMetadata metadata;
    private String stationId;
    private LongLat targetLongLat;
    private final List<Source> sources = new ArrayList<Source>();
    private Failure failure;

    /**
     * Becomes non-null when DataSets opens and is never reset. From then on, a Failure element is
     * read as a per-spec failure rather than a whole-response one.
     */
    private DataSets.Builder dataSetsBuilder;
    /**
     * Keys already used by data sets or keyed failures, for the duplicate check and the
     * completeness count.
     */
    private final Set<Integer> dataSetKeys = new HashSet<Integer>();
    private DataSpec dataSetSpec;
    /**
     * Non-null only between a DatedDataSet start and end tag. Value elements are accepted only in
     * that window.
     */
    private DatedDataSet.Builder datedDataSetBuilder;

    private final List<Regression> regressions = new ArrayList<Regression>();
    /**
     * Non-null only while inside a Regression element. In that window, otherwise unmatched child
     * elements go to startRegressionPart.
     */
    private Regression.Builder regressionBuilder;

    Handler(Request request)
    {
      this.request = request;
    }

    /**
     * With three specs, key "3" or "-1" is rejected, and a second "1" is rejected. The key set is
     * shared by data sets and failures, so one spec can't get both.
     */
    private DataSpec getDataSpec(Attributes attributes, String qName) throws SAXException
    {
      if (!(request instanceof LocationDataRequest))
        throw new SAXException("Data sets came back for a " + request.getClass().getName() + ".");
      DataSpecs dataSpecs = ((LocationDataRequest)request).dataSpecs();
      int key = getInt(attributes, qName, "key");
      if (key < 0 || key >= dataSpecs.count())
        throw new SAXException("No DataSpec has the key " + key + ".");
      if (!dataSetKeys.add(key))
        throw new SAXException("The key " + key + " came twice.");
      return dataSpecs.get(key);
    }

    @Override
    protected void startElementImpl(String qName, Attributes attributes) throws SAXException
    {
      // The first start tag fixes the response type. The three data-bearing roots must carry
      // stationId; FailureResponse has none.
      if (rootName == null)
      {
        rootName = qName;
        if (qName.equals("LocationDataResponse") || qName.equals("LocationInfoResponse")
            || qName.equals("RegressionResponse"))
          stationId = getAttribute(attributes, qName, "stationId");
        else if (!qName.equals("FailureResponse"))
          throw new SAXException("Unexpected root element: " + StringUtil.getLogSafe(qName));
      }
      else if (qName.equals("RateLimit"))
      {
        // The only place metadata is set, so a response without RateLimit fails in buildResponse.
        metadata = new ResponseMetadata(new RateLimit(getInt(attributes, qName, "requestUnitsAvailable")));
      }
      else if (qName.equals("TargetLongLat"))
      {
        targetLongLat = getLongLat(attributes, qName);
      }
      else if (qName.equals("Source"))
      {
        sources.add(new Source(getAttribute(attributes, qName, "stationId"),
            getLongLat(attributes, qName),
            Distance.metres(getDouble(attributes, qName, "distanceFromTargetMetres"))));
      }
      else if (qName.equals("DataSets"))
      {
        dataSetsBuilder = new DataSets.Builder();
      }
      else if (qName.equals("DatedDataSet"))
      {
        // The key is checked before the builder is created, so a bad key stops the parse before
        // any values are read.
        dataSetSpec = getDataSpec(attributes, qName);
        datedDataSetBuilder = new DatedDataSet.Builder()
            .setPercentageEstimated(getDouble(attributes, qName, "percentageEstimated"));
      }
      else if (qName.equals("Value"))
      {
        if (datedDataSetBuilder == null)
          throw new SAXException("Value outside DatedDataSet.");
        datedDataSetBuilder.addValue(DatedDataValue.of(
            getDouble(attributes, qName, "value"),
            getDouble(attributes, qName, "percentageEstimated"),
            new DayRange(getDay(attributes, qName, "first"), getDay(attributes, qName, "last"))));
      }
      else if (qName.equals("Regression"))
      {
        // Checked before the regressionBuilder branch, so a new Regression replaces any builder
        // rather than being read as a part of one.
        regressionBuilder = newRegressionBuilder(attributes, qName);
      }
      else if (regressionBuilder != null)
      {
        // Every other element inside a Regression comes here, including a Failure, and names it
        // doesn't know are ignored. Outside a Regression, elements such as Metadata, Sources and
        // Regressions match no branch and are skipped.
        startRegressionPart(qName, attributes);
      }
      else if (qName.equals("Failure"))
      {
        // A Failure after DataSets has opened is keyed to a spec and counts toward completeness.
        // Before that, it is the failure of the whole response.
        if (dataSetsBuilder != null)
          dataSetsBuilder.addFailure(getDataSpec(attributes, qName), getFailure(attributes, qName));
        else
          failure = getFailure(attributes, qName);
      }
    }

    private void startRegressionPart(String qName, Attributes attributes) throws SAXException
    {
      if (qName.equals("Baseload"))
      {
        regressionBuilder.setBaseload(
            setCoefficients(new BaseloadRegressionComponent.Builder(), attributes, qName).build());
      }
      else if (qName.equals("HeatingDegreeDays"))
      {
        regressionBuilder.setHeatingFenvoNex(getFenvoNexComponent(attributes, qName));
      }
      else if (qName.equals("CoolingDegreeDays"))
      {
        regressionBuilder.setCoolingFenvoNex(getFenvoNexComponent(attributes, qName));
      }
      else if (qName.equals("ExtraComponent"))
      {
        regressionBuilder.addExtraComponent(getAttribute(attributes, qName, "key"),
            setCoefficients(new ExtraRegressionComponent.Builder(), attributes, qName)
                .setMultiplyByNumberOfDays(Boolean.parseBoolean(
                    getAttribute(attributes, qName, "multiplyByNumberOfDays")))
                .build());
      }
      else if (qName.equals("Tag"))
      {
        // The name attribute is looked up with valueOf, so it must spell a RegressionTag constant
        // exactly.
        regressionBuilder.addTag(RegressionTag.valueOf(getAttribute(attributes, qName, "name")));
      }
    }

    @Override
    protected void endElementImpl(String qName) throws SAXException
    {
      if (qName.equals("DatedDataSet"))
      {
        // The finished set is stored against the spec found at its start tag.
        dataSetsBuilder.add(dataSetSpec, datedDataSetBuilder.build());
        // Cleared so that a Value after the set has closed is rejected by the check in
        // startElementImpl.
        datedDataSetBuilder = null;
      }
      else if (qName.equals("Regression"))
      {
        // Regressions keep document order, which preserves the best-first order of the response.
        regressions.add(regressionBuilder.build());
        // Cleared so that later elements are no longer routed to startRegressionPart.
        regressionBuilder = null;
      }
      else if (qName.equals(rootName))
      {
        response = buildResponse();
      }
    }

    private Response buildResponse() throws SAXException
    {
      // Required for every root type.
      if (metadata == null)
        throw new SAXException(rootName + " has no metadata.");
      if (rootName.equals("FailureResponse"))
      {
        if (failure == null)
          throw new SAXException("FailureResponse has no Failure.");
        return new FailureResponse(metadata, failure);
      }
      else if (rootName.equals("LocationInfoResponse"))
      {
        LocationInfoResponse.Builder builder = new LocationInfoResponse.Builder()
            .setMetadata(metadata)
            .setStationId(stationId)
            .setTargetLongLat(targetLongLat);
        for (Source source : sources)
          builder.addSource(source);
        return builder.build();
      }
      else if (rootName.equals("RegressionResponse"))
      {
        RegressionResponse.Builder builder = new RegressionResponse.Builder()
            .setMetadata(metadata)
            .setStationId(stationId)
            .setTargetLongLat(targetLongLat);
        for (Source source : sources)
          builder.addSource(source);
        for (Regression regression : regressions)
          builder.addRegression(regression);
        return builder.build();
      }
      else
      {
        // A data response is accepted only with a DataSets element and a LocationDataRequest to
        // match it against.
        if (dataSetsBuilder == null || !(request instanceof LocationDataRequest))
          throw new SAXException("LocationDataResponse has no DataSets for this request.");
        // A response that leaves out a spec is not the answer to this request.
        int specCount = ((LocationDataRequest)request).dataSpecs().count();
        // Keys are already known to be in range and distinct, so equal counts mean each spec was
        // answered once. For example, three specs with keys 0 and 2 give "has 2 data sets for 3
        // DataSpecs".
        if (dataSetKeys.size() != specCount)
          throw new SAXException("LocationDataResponse has " + dataSetKeys.size()
              + " data sets for " + specCount + " DataSpecs.");
        LocationDataResponse.Builder builder = new LocationDataResponse.Builder()
            .setMetadata(metadata)
            .setStationId(stationId)
            .setTargetLongLat(targetLongLat)
            .setDataSets(dataSetsBuilder.build());
        for (Source source : sources)
          builder.addSource(source);
        return builder.build();
      }
    }
  }

  public Response parseResponse(InputStream stream, Request request) throws IOException
  {
    Check.notNull(stream, "stream");
    Check.notNull(request, "request");

    // A fresh handler for each call, since it holds the state of one parse.
    Handler handler = new Handler(request);
    try
    {
      SAXParserFactory.newInstance().newSAXParser().parse(stream, handler);
    }
    catch (SAXException e)
    {
      // The SAX message is kept in the text and the cause is kept as the cause, so a missing
      // attribute reads "Invalid response XML: Element Value has no first attribute."
      throw new IllegalArgumentException("Invalid response XML: " + e.getMessage(), e);
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException("Unable to create a SAX parser", e);
    }
    // Null when the root element never closed, so no response was built.
    if (handler.response == null)
      throw new IllegalArgumentException("The response XML was empty.");
    return handler.response;
  }
}

/*
 * Checks Java serialization of the regression types in two ways. Round trips through bytes and
 * read must return equal objects, and streams altered by corrupt must be refused with
 * InvalidObjectException. inputData and regression build objects holding particular values
 * (123.456, 321.25 and a chosen heating p-value) for corrupt to find and replace, and both build
 * on RegressionRulesTest's helpers.
 */
package net.fenvonex.api.regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import net.fenvonex.api.RateLimit;
import net.fenvonex.api.ResponseMetadata;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.Source;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.geo.Distance;
import net.fenvonex.geo.LongLat;

/** Serialization of the regression package: round trips, and corrupt streams rejected. */
public class RegressionSerializationTest {

  static byte[] bytes(Object o) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // try-with-resources closes the stream, which flushes it before the bytes are read out.
    try (ObjectOutputStream s = new ObjectOutputStream(out)) {
      s.writeObject(o);
    }
    return out.toByteArray();
  }

  static Object read(byte[] bytes) throws IOException, ClassNotFoundException {
    try (ObjectInputStream s = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return s.readObject();
    }
  }

  /** Serializes o with the one double <em>from</em> in its stream replaced by <em>to</em>. */
  static byte[] corrupt(Object o, double from, double to) throws IOException {
    byte[] bytes = bytes(o);
    // Tries every byte offset, reading 8 bytes as a big-endian double, the order
    // ObjectOutputStream writes. The first match is overwritten, so from should occur in only one
    // field, and no match at all is an AssertionError.
    for (int i = 0; i + 8 <= bytes.length; i++) {
      if (ByteBuffer.wrap(bytes, i, 8).getDouble() == from) {
        System.arraycopy(ByteBuffer.allocate(8).putDouble(to).array(), 0, bytes, i, 8);
        return bytes;
      }
    }
    throw new AssertionError("Value not found: " + from);
  }

  static InputData inputData(double firstUsage) {
    InputPeriod[] periods = new InputPeriod[6];
    for (int i = 0; i < periods.length; i++) {
      // Builds six periods with occ = i and area = 2 * i, enough for two predictors (3 + 2). Usage
      // is firstUsage for the first period and 101 to 105 after it.
      periods[i] = RegressionRulesTest.month(i, i == 0 ? firstUsage : 100 + i)
          .withExtraPredictor("occ", i).withExtraPredictor("area", 2 * i);
    }
    return new InputData(periods);
  }

  static Regression regression(double heatingPValue) {
    return RegressionRulesTest.complete()
        .setHeatingFenvoNex(new FenvoNexRegressionComponent.Builder()
            .setBaseTemperature(Temperature.celsius(15.5)).setSampleFenvoNexTotal(321.25)
            .setCoefficient(2).setCoefficientStandardError(0.5).setCoefficientPValue(heatingPValue)
            .build())
        .addExtraComponent("occ", RegressionRulesTest.extra())
        .addTag(RegressionTag.RECOMMENDED).build();
  }

  @Test
  public void valueObjectsRoundTrip() throws Exception {
    InputData data = inputData(123.456);
    InputData dataBack = (InputData) read(bytes(data));
    assertEquals(data, dataBack);
    assertEquals(data.extraPredictorKeys(), dataBack.extraPredictorKeys());
    // Predictor values survive the round trip: period 1 has area 2 * 1 = 2.
    assertEquals(2.0, dataBack.periodAt(1).getExtraPredictor("area"), 0);

    Regression r = regression(0.0321);
    Regression back = (Regression) read(bytes(r));
    assertEquals(r, back);
    assertEquals(r.toString(), back.toString());
    // Tags take no part in equals, so their restoration is checked on its own.
    assertEquals(Collections.singleton(RegressionTag.RECOMMENDED), back.tags());
    assertEquals(r.spec(), back.spec());
    assertTrue(back.getExtraComponent("occ").multiplyByNumberOfDays());

    Map<String, PredictorType> types = new HashMap<>();
    types.put("occ", PredictorType.AVERAGE);
    types.put("area", PredictorType.CUMULATIVE);
    RegressionRequest request = new RegressionRequest(Location.stationId("EGLL"), data, types);
    RegressionRequest requestBack = (RegressionRequest) read(bytes(request));
    assertEquals(request, requestBack);
    assertEquals(PredictorType.AVERAGE, requestBack.extraPredictorType("occ"));

    // The response carries metadata, one source and two regressions, so the check covers the rate
    // limit and the regression list in order.
    RegressionResponse response = new RegressionResponse.Builder()
        .setMetadata(new ResponseMetadata(new RateLimit(7))).setStationId("EGLL")
        .setTargetLongLat(new LongLat(-0.45, 51.48))
        .addSource(new Source("EGLL", new LongLat(-0.45, 51.48), Distance.metres(0)))
        .addRegression(r).addRegression(regression(0.5)).build();
    RegressionResponse responseBack = (RegressionResponse) read(bytes(response));
    assertEquals(response, responseBack);
    assertEquals(7, responseBack.metadata().rateLimit().requestUnitsAvailable());
    assertEquals(response.getRegressions(), responseBack.getRegressions());
  }

  @Test
  public void corruptStreamsAreRejected() throws Exception {
    // InputData's proxy: a usage that is NaN.
    assertThrows(InvalidObjectException.class,
        () -> read(corrupt(inputData(123.456), 123.456, Double.NaN)));
    // RegressionComponent.readObject: a p-value above 1.
    assertThrows(InvalidObjectException.class,
        () -> read(corrupt(regression(0.0321), 0.0321, 1.5)));
    // FenvoNexRegressionComponent.readObject: a negative degree-day total.
    assertThrows(InvalidObjectException.class,
        () -> read(corrupt(regression(0.0321), 321.25, -1)));
    // Regression.readResolve: an R2 above 1.
    assertThrows(InvalidObjectException.class,
        () -> read(corrupt(regression(0.0321), 0.9, 1.5)));
  }
}

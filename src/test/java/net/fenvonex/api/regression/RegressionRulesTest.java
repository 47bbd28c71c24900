/*
 * Checks, without any server, the validation rules of the regression value types. These cover how
 * many input periods InputData needs, their order and overlap, extra predictor keys and values,
 * the predictor types a RegressionRequest carries, and which missing parts and out-of-range values
 * Regression.Builder and the component builders reject. The package-level helpers month, baseload,
 * fenvoNex, extra and complete build valid pieces, which RegressionSerializationTest reuses. Some
 * checks fire in setters with IllegalArgumentException and others only at build with
 * IllegalStateException, and each test pins down which.
 */
package net.fenvonex.api.regression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.Temperature;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;

/** The rules that InputData, RegressionRequest and Regression.Builder enforce. */
public class RegressionRulesTest {

  /**
   * Returns month number monthIndex counted from January 2023, ending the day before the next
   * month starts: 0 gives January, 11 gives December 2023 and 12 gives January 2024.
   */
  static InputPeriod month(int monthIndex, double usage) {
    Day first = Day.of(2023 + monthIndex / 12, 1 + monthIndex % 12, 1);
    Day last = Day.of(2023 + (monthIndex + 1) / 12, 1 + (monthIndex + 1) % 12, 1).previous();
    return new InputPeriod(new DayRange(first, last), usage);
  }

  static BaseloadRegressionComponent baseload() {
    return new BaseloadRegressionComponent.Builder().setCoefficient(10).setCoefficientStandardError(1)
        .setCoefficientPValue(0.01).build();
  }

  static FenvoNexRegressionComponent fenvoNex(Temperature base) {
    return new FenvoNexRegressionComponent.Builder().setBaseTemperature(base)
        .setSampleFenvoNexTotal(300).setCoefficient(2).setCoefficientStandardError(0.5)
        .setCoefficientPValue(0.02).build();
  }

  static ExtraRegressionComponent extra() {
    return new ExtraRegressionComponent.Builder().setCoefficient(3).setCoefficientStandardError(1)
        .setCoefficientPValue(0.2).setMultiplyByNumberOfDays(true).build();
  }

  /** A builder with every required part set, over January to March 2023 (90 days). */
  static Regression.Builder complete() {
    // January to March 2023 is 31 + 28 + 31 = 90 days, matching setSampleDays(90), so a build
    // covers the whole span.
    return new Regression.Builder().setBaseload(baseload()).setSampleSize(3).setSampleDays(90)
        .setSampleSpan(new DayRange(Day.of(2023, 1, 1), Day.of(2023, 3, 31))).setRSquared(0.9)
        .setAdjustedRSquared(0.85).setCrossValidatedRSquared(0.8).setStandardError(4)
        .setCvrmse(0.1);
  }

  @Test
  public void inputDataNeedsThreePeriodsPlusOnePerExtraPredictor() {
    // The minimum is three periods with no extra predictors. With one predictor the message says
    // at least 4, that is three plus one per predictor, and a null period is rejected with
    // NullPointerException.
    assertThrows(IllegalArgumentException.class,
        () -> new InputData(month(0, 1), month(1, 2)));
    assertThrows(IllegalArgumentException.class, () -> new InputData(new InputPeriod[0]));
    assertEquals(3, new InputData(month(0, 1), month(1, 2), month(2, 3)).periodCount());
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new InputData(month(0, 1).withExtraPredictor("occ", 1),
            month(1, 2).withExtraPredictor("occ", 2), month(2, 3).withExtraPredictor("occ", 3)));
    assertTrue(e.getMessage(), e.getMessage().contains("at least 4"));
    assertThrows(NullPointerException.class, () -> new InputData(month(0, 1), null, month(2, 3)));
  }

  @Test
  public void inputPeriodsMustNotOverlapOrGoBackwards() {
    InputPeriod jan = month(0, 1);
    // This period starts on 31 January, the last day of jan, so sharing even a single day counts
    // as overlap.
    InputPeriod midJanToFeb =
        new InputPeriod(new DayRange(Day.of(2023, 1, 31), Day.of(2023, 2, 28)), 2);
    assertThrows(IllegalArgumentException.class,
        () -> new InputData(jan, midJanToFeb, month(2, 3)));
    // February placed before January is rejected as going backwards.
    assertThrows(IllegalArgumentException.class,
        () -> new InputData(month(1, 1), jan, month(2, 3)));
    // Adjacent periods are fine and contiguous; a gap is fine but not contiguous.
    assertTrue(new InputData(jan, month(1, 2), month(2, 3)).isContiguous());
    // January, then March and April, leaves February uncovered, yet fullRange still spans from the
    // first period's start to the last period's end.
    InputData gappy = new InputData(jan, month(2, 2), month(3, 3));
    assertFalse(gappy.isContiguous());
    assertEquals(new DayRange(Day.of(2023, 1, 1), Day.of(2023, 4, 30)), gappy.fullRange());
  }

  @Test
  public void extraPredictorKeysMustMatchAndNumberAtMostTwo() {
    // Every period must have the same predictor keys. The mismatch at the second period is
    // reported as index 1, and a key that appears only on the last period is also rejected.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> new InputData(month(0, 1).withExtraPredictor("a", 1), month(1, 2).withExtraPredictor("b", 1),
            month(2, 3).withExtraPredictor("a", 1), month(3, 4).withExtraPredictor("a", 1)));
    assertTrue(e.getMessage(), e.getMessage().contains("index 1"));
    assertThrows(IllegalArgumentException.class,
        () -> new InputData(month(0, 1), month(1, 2), month(2, 3), month(3, 4).withExtraPredictor("a", 1)));

    // A period holds at most two keys. A third raises IllegalStateException, but setting an
    // existing key again replaces its value, and reading an absent key raises
    // IllegalArgumentException.
    InputPeriod two = month(0, 1).withExtraPredictor("a", 1).withExtraPredictor("b", 2);
    assertThrows(IllegalStateException.class, () -> two.withExtraPredictor("c", 3));
    assertEquals(5, two.withExtraPredictor("a", 5).getExtraPredictor("a"), 0);
    assertThrows(IllegalArgumentException.class, () -> two.getExtraPredictor("c"));

    // Keys may not be empty or contain a space, and neither a predictor value nor a usage may be
    // NaN or infinite (1.0 / 0 is positive infinity).
    assertThrows(IllegalArgumentException.class, () -> month(0, 1).withExtraPredictor("", 1));
    assertThrows(IllegalArgumentException.class, () -> month(0, 1).withExtraPredictor("a b", 1));
    assertThrows(IllegalArgumentException.class, () -> month(0, 1).withExtraPredictor("a", Double.NaN));
    assertThrows(IllegalArgumentException.class, () -> new InputPeriod(month(0, 1).dayRange(), 1.0 / 0));
  }

  @Test
  public void requestCarriesAPredictorTypeForEachExtraPredictorKey() {
    InputData data = new InputData(month(0, 1).withExtraPredictor("occ", 1),
        month(1, 2).withExtraPredictor("occ", 2), month(2, 3).withExtraPredictor("occ", 3),
        month(3, 4).withExtraPredictor("occ", 4));
    Location location = Location.stationId("EGLL");
    // Without a map, each key defaults to CUMULATIVE. A given map must name exactly the data's
    // keys, so an extra key or an empty map is rejected, and a null type gives
    // NullPointerException.
    assertEquals(PredictorType.CUMULATIVE, new RegressionRequest(location, data).extraPredictorType("occ"));
    Map<String, PredictorType> types = new HashMap<>();
    types.put("occ", PredictorType.AVERAGE);
    RegressionRequest request = new RegressionRequest(location, data, types);
    assertEquals(PredictorType.AVERAGE, request.extraPredictorType("occ"));
    assertThrows(IllegalArgumentException.class, () -> request.extraPredictorType("other"));

    types.put("other", PredictorType.AVERAGE);
    assertThrows(IllegalArgumentException.class, () -> new RegressionRequest(location, data, types));
    assertThrows(IllegalArgumentException.class,
        () -> new RegressionRequest(location, data, Collections.<String, PredictorType>emptyMap()));
    types.remove("other");
    types.put("occ", null);
    assertThrows(NullPointerException.class, () -> new RegressionRequest(location, data, types));

    // fromString matches case exactly, so "Average" parses but "average" does not.
    assertEquals(PredictorType.AVERAGE, PredictorType.fromString("Average"));
    assertThrows(IllegalArgumentException.class, () -> PredictorType.fromString("average"));
  }

  @Test
  public void regressionBuilderRejectsMissingParts() {
    complete().build();
    // Each build lacks something. The first lacks the baseload, the second the sample span and fit
    // statistics, the third the fit statistics, and the component builders lack a standard error,
    // or a base temperature and degree-day total.
    assertThrows(IllegalStateException.class, () -> new Regression.Builder().setSampleSize(3)
        .setSampleDays(90).setSampleSpan(complete().build().sampleSpan()).setRSquared(0.9)
        .setAdjustedRSquared(0.85).setCrossValidatedRSquared(0.8).setStandardError(4)
        .setCvrmse(0.1).build());
    assertThrows(IllegalStateException.class,
        () -> new Regression.Builder().setBaseload(baseload()).setSampleDays(90).build());
    assertThrows(IllegalStateException.class, () -> new Regression.Builder().setBaseload(baseload())
        .setSampleSize(3).setSampleDays(90).setSampleSpan(complete().build().sampleSpan()).build());
    assertThrows(IllegalStateException.class,
        () -> new BaseloadRegressionComponent.Builder().setCoefficient(1).setCoefficientPValue(0.5).build());
    assertThrows(IllegalStateException.class, () -> new FenvoNexRegressionComponent.Builder()
        .setCoefficient(1).setCoefficientStandardError(1).setCoefficientPValue(0.5).build());
  }

  @Test
  public void regressionBuilderRejectsValuesOutOfRange() {
    // Range errors throw from the setter itself. Adjusted R2 may be negative, so -0.5 is accepted
    // and kept.
    assertThrows(IllegalArgumentException.class, () -> complete().setSampleSize(0));
    assertThrows(IllegalArgumentException.class, () -> complete().setRSquared(1.01));
    assertEquals(-0.5, complete().setAdjustedRSquared(-0.5).build().adjustedRSquared(), 0);
    assertThrows(IllegalArgumentException.class, () -> complete().setStandardError(-1));
    assertThrows(IllegalArgumentException.class, () -> complete().setCvrmse(Double.NaN));
    assertThrows(IllegalArgumentException.class,
        () -> new ExtraRegressionComponent.Builder().setCoefficientPValue(1.5));
    assertThrows(IllegalArgumentException.class,
        () -> new ExtraRegressionComponent.Builder().setCoefficientStandardError(-0.1));
    assertThrows(IllegalArgumentException.class,
        () -> new FenvoNexRegressionComponent.Builder().setSampleFenvoNexTotal(-1));
  }

  @Test
  public void sampleDaysCannotExceedTheSpan() {
    // toString reports coverage against the span's 90 days. Too many sample days is rejected by
    // build, not by the setter, so 91 fails only at build.
    assertTrue(complete().build().toString().contains("covering all 90 days"));
    assertTrue(complete().setSampleDays(60).build().toString().contains("60 of the 90 days"));
    assertThrows(IllegalStateException.class, () -> complete().setSampleDays(91).build());
  }

  @Test
  public void heatingAndCoolingMustShareAUnitAndExtrasNumberAtMostTwo() {
    // Heating and cooling may have different base temperatures but must share a unit: Celsius with
    // Fahrenheit fails at build, while Fahrenheit cooling on its own is fine.
    Regression both = complete().setHeatingFenvoNex(fenvoNex(Temperature.celsius(15.5)))
        .setCoolingFenvoNex(fenvoNex(Temperature.celsius(21))).build();
    assertTrue(both.hasHeatingFenvoNex() && both.hasCoolingFenvoNex());
    assertThrows(IllegalStateException.class,
        () -> complete().setHeatingFenvoNex(fenvoNex(Temperature.celsius(15.5)))
            .setCoolingFenvoNex(fenvoNex(Temperature.fahrenheit(70))).build());
    complete().setCoolingFenvoNex(fenvoNex(Temperature.fahrenheit(70))).build();
    // Asking for a heating part that wasn't set throws IllegalStateException rather than returning
    // null.
    assertThrows(IllegalStateException.class, () -> complete().build().getHeatingFenvoNex());

    // A duplicate extra key fails at once, while a third distinct key is refused only at build.
    Regression.Builder b = complete().addExtraComponent("a", extra());
    assertThrows(IllegalArgumentException.class, () -> b.addExtraComponent("a", extra()));
    b.addExtraComponent("b", extra()).addExtraComponent("c", extra());
    assertThrows(IllegalStateException.class, b::build);
    assertThrows(IllegalArgumentException.class, () -> complete().build().getExtraComponent("a"));
  }

  @Test
  public void specNamesTheFormAndToStringTheFormula() {
    // r and sameForm differ in R2 and tags, so they aren't equal but share a spec. Changing the
    // base temperature, or switching heating to cooling, changes the spec.
    Regression r = complete().setHeatingFenvoNex(fenvoNex(Temperature.celsius(15.5)))
        .addExtraComponent("occ", extra()).addTag(RegressionTag.RECOMMENDED).build();
    Regression sameForm = complete().setRSquared(0.5).setHeatingFenvoNex(fenvoNex(Temperature.celsius(15.5)))
        .addExtraComponent("occ", extra()).build();
    assertNotEquals(r, sameForm);
    assertEquals(r.spec(), sameForm.spec());
    assertEquals(r.spec().hashCode(), sameForm.spec().hashCode());
    assertNotEquals(r.spec(), complete().setHeatingFenvoNex(fenvoNex(Temperature.celsius(16)))
        .addExtraComponent("occ", extra()).build().spec());
    assertNotEquals(r.spec(), complete().setCoolingFenvoNex(fenvoNex(Temperature.celsius(15.5)))
        .addExtraComponent("occ", extra()).build().spec());
    // Tags take no part in equality.
    assertEquals(r, complete().setHeatingFenvoNex(fenvoNex(Temperature.celsius(15.5)))
        .addExtraComponent("occ", extra()).build());

    // toString writes each term as coefficient[±standard error,p=p-value] with four decimals. The
    // HDD term shows its base and sample total in brackets, and an extra multiplied by days
    // appears as occ * days.
    String s = r.toString();
    assertTrue(s, s.startsWith("Regression[E = (10.0[±1.0000,p=0.0100] * days) + "
        + "(2.0[±0.5000,p=0.0200] * HDD15.5C[300.0]) + (3.0[±1.0000,p=0.2000] * occ * days), R2=0.9"));
  }
}

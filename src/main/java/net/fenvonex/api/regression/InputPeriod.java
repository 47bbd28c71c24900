package net.fenvonex.api.regression;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fenvonex.time.DayRange;

/**
 * Represents an {@link #usage()} for a {@link #dayRange()}.  {@link InputPeriod} can also contain
 * information on up to 2 extra predictors, distinguished by name.  All {@link InputPeriod}s in one
 * {@link InputData} must "agree" on which extra predictors are present - you must have the same
 * predictors (which will be identified by their names) for all {@link InputPeriod}s in an
 * {@link InputData} or it will not be possible to construct the {@link InputData}.
 * <p>
 * Use the non-static factory-method {@link #withExtraPredictor(String, double)} to make new
 * immutable {@link InputPeriod}s with added extra-predictor entries.
 * </p>
 * <p>
 * Deserialized instances are validated in {@link #readResolve()}.
 * </p>
 */
public final class InputPeriod implements Serializable {
  private static final long serialVersionUID = -1132203434698684815L;

  /**
   * Shared by every period without extra predictors. It is never mutated, because
   * withExtraPredictor copies before putting.
   */
  private static final LinkedHashMap<String, Double> EMPTY_EXTRA_PREDICTORS = new LinkedHashMap<>(0);

  private final DayRange dayRange;
  private final double usage;
  private final LinkedHashMap<String, Double> extraPredictors;

  /**
   * No checks are made here. Callers must pass a validated map that nothing else holds or mutates.
   */
  private InputPeriod(DayRange dayRange, double usage,
      LinkedHashMap<String, Double> extraPredictors) {
    // Only can be used by others who know that extraPredictors are OK.
    this.dayRange = dayRange;
    this.usage = usage;
    this.extraPredictors = extraPredictors;
  }

  /**
   * @throws NullPointerException
   *           If <em>dayRange</em> is <code>null</code>.
   * @throws IllegalArgumentException
   *           If <em>usage</em> is NaN or +/-Infinity.
   */
  public InputPeriod(DayRange dayRange, double usage) {
    Check.notNull(dayRange, "dayRange");
    this.dayRange = dayRange;
    // nanEtc returns the checked value, so it is validated and assigned in one step.
    this.usage = Check.nanEtc(usage, "usage");
    this.extraPredictors = EMPTY_EXTRA_PREDICTORS;
  }

  private static String extraPredictorsString(int count) {
    if (count == 1) {
      return "1 extra predictor";
    }
    return count + " extra predictors";
  }

  /**
   * The range of days covered by the usage.
   */
  public DayRange dayRange() {
    return dayRange;
  }

  /**
   * The usage for this input period.
   */
  public double usage() {
    return usage;
  }

  /** Number of extra predictors. */
  int extraPredictorCount() {
    return extraPredictors.size();
  }

  /**
   * Returns a read-only view of the set of extra-predictor keys.
   */
  public Set<String> extraPredictorKeys() {
    return Collections.unmodifiableSet(extraPredictors.keySet());
  }

  /**
   * @throws NullPointerException
   *           If <em>key</em> is <code>null</code>.
   * @throws IllegalArgumentException
   *           If <em>key</em> is not one of this period's extra-predictor keys.
   */
  public double getExtraPredictor(String key) {
    // Values are never null, so a null result means the key is absent. The key is only
    // null-checked on this miss path.
    final Double value = extraPredictors.get(key);
    if (value == null) {
      Check.notNull(key, "key");
      throw new IllegalArgumentException(Check.getExtraPredictorKeyNotRecognizedMessage(key));
    }
    return value;
  }

  /**
   * Returns a new InputPeriod with identical contents to this one, plus the extra predictor with
   * the given key and value (replacing any existing value for that key).
   * 
   * @param key
   *          Must be a valid extra-predictor short name.
   * @param value
   *          Must be a normal number (not a NaN or an infinity).
   * @throws IllegalArgumentException
   *           If <em>value</em> is NaN or +/-Infinity.
   * @throws IllegalStateException
   *           If this {@link InputPeriod} already contains 2 extra predictors and <em>key</em> is
   *           not already one of them.
   */
  public InputPeriod withExtraPredictor(String key, double value) {
    Check.extraPredictorKeyShortName(key);
    Check.nanEtc(value, "value");
    // At the limit of 2, replacing an existing key is still allowed, but adding a third is not.
    if (extraPredictors.size() >= 2
        && !extraPredictors.containsKey(key)) {
      throw new IllegalStateException("You already have "
          + extraPredictorsString(2) + " " + extraPredictors.keySet()
          + " which is the maximum allowed.");
    }
    // The copy keeps insertion order. A new key goes last, and a replaced key keeps its place.
    LinkedHashMap<String, Double> newExtraPredictors = new LinkedHashMap<>(this.extraPredictors);
    newExtraPredictors.put(key, value);
    return new InputPeriod(this.dayRange, this.usage, newExtraPredictors);
  }

  /** Does not mutate the parameter <em>p</em>. */
  boolean extraPredictorsKeyEqualsOrderUnimportant(InputPeriod p) {
    // Key sets are compared as sets, so ["a","b"] matches ["b","a"].
    return this.extraPredictors.keySet().equals(p.extraPredictors.keySet());
  }

  /**
   * Two {@link InputPeriod}s are equal if they have the same {@link #dayRange()}, the same
   * {@link #usage()} and the same extra predictor information.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InputPeriod)) {
      return false;
    }
    final InputPeriod p = (InputPeriod) o;
    return (this.dayRange.equals(p.dayRange)) && (this.usage == p.usage)
        && (this.extraPredictors.equals(p.extraPredictors));
  }

  /**
   * Consistent with {@link #equals(Object)}, so a usage of -0.0 is hashed as 0.0.
   */
  @Override
  public int hashCode() {
    int hashCode = 17;
    hashCode = 31 * hashCode + dayRange.hashCode();
    hashCode = 31 * hashCode + Double.valueOf(usage == 0 ? 0.0 : usage).hashCode();
    hashCode = 31 * hashCode + extraPredictors.hashCode();
    return hashCode;
  }

  /**
   * Returns a string representation that will include the day range (or the single day), the
   * usage, and each of any extra-predictor keys and values (in insert order).  Whole numbers are
   * shown without a trailing ".0".
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    // A one-day range is shown as just that day.
    if (dayRange.dayCount() == 1) {
      sb.append(dayRange.first());
    } else {
      sb.append(dayRange);
    }
    sb.append(": ").append(formatDouble(usage));
    for (Map.Entry<String, Double> e : extraPredictors.entrySet()) {
      sb.append(", ").append(e.getKey()).append(" ").append(formatDouble(e.getValue()));
    }
    return sb.toString();
  }

  /**
   * For example, 12.0 becomes "12", while 12.5 and 1.0E10 are unchanged.
   */
  private static final String formatDouble(double d) {
    String s = Double.toString(d);
    if (s.endsWith(".0")) {
      return s.substring(0, s.length() - 2);
    }
    return s;
  }

  // [-- Serialization ---]

  /** Rejects NaN and infinite values read from a stream. */
  private static void streamCheckValue(double value, boolean isExtraPredictorValue)
      throws InvalidObjectException {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      throw new InvalidObjectException("Stream has " + InputPeriod.class.getSimpleName()
          + " with  with invalid " + (isExtraPredictorValue ? "extra predictor " : "usage ")
          + "value " + value);
    }
  }

  /**
   * We need to know how many extra predictors we expect to read values for, since these occur in
   * the stream as doubles.
   */
  static final class StreamFactory {
    private final Set<String> extraPredictorKeys;
    private final int extraPredictorCount;

    StreamFactory(Set<String> extraPredictorKeys) throws InvalidObjectException {
      Check.notNull(extraPredictorKeys, "extraPredictorKeys");
      if (extraPredictorKeys.size() == 0) {
        // Short form.
        this.extraPredictorKeys = Collections.emptySet();
        this.extraPredictorCount = 0;
      } else {
        // Copy of the given keys.
        this.extraPredictorKeys = new HashSet<>(extraPredictorKeys);
        // Check each one conforms to the rules.
        for (String key : this.extraPredictorKeys) {
          Check.extraPredictorKeyRead(key);
        }
        this.extraPredictorCount = extraPredictorKeys.size();
      }
    }

    /** Call only if instance was declared with one or more extra-predictor keys. */
    public InputPeriod create(DayRange dayRange, double value,
        LinkedHashMap<String, Double> extraPredictors) throws InvalidObjectException {
      Check.notNullRead(dayRange, "dayRange", InputPeriod.class);
      streamCheckValue(value, false);
      // Now make defensive copy and check for surplus / missing keys.
      final LinkedHashMap<String, Double> fixedExtraPredictors = new LinkedHashMap<>(extraPredictors);
      if (!fixedExtraPredictors.keySet().equals(extraPredictorKeys)) {
        throw new IllegalArgumentException("Unexpected keys in extraPredictors");
      }
      for (Double v : fixedExtraPredictors.values()) {
        streamCheckValue(v, true);
      }
      return new InputPeriod(dayRange, value, fixedExtraPredictors);
    }

    /** Call only if instance was declared with no extra-predictor keys. */
    public InputPeriod create(DayRange dayRange, double usage) throws InvalidObjectException {
      // Guards against the wrong overload being used for a factory that was given keys.
      if (this.extraPredictorCount != 0) {
        throw new IllegalStateException("Expecting extra predictors");
      }
      Check.notNullRead(dayRange, "dayRange", InputPeriod.class);
      streamCheckValue(usage, false);
      return new InputPeriod(dayRange, usage, EMPTY_EXTRA_PREDICTORS);
    }
  }

  /**
   * Validates the deserialized fields and returns a checked copy.
   */
  private Object readResolve() throws InvalidObjectException {
    Check.notNullRead(dayRange, "dayRange", InputPeriod.class);
    streamCheckValue(usage, false);
    Check.notNullRead(extraPredictors, "extraPredictors", InputPeriod.class);
    // Validation runs on a copy, and that copy is what gets kept, so the checked map is the one
    // stored. The fields came straight from the stream without any constructor checks.
    final LinkedHashMap<String, Double> extraPredictorsCopy = new LinkedHashMap<>(extraPredictors);
    // An empty map is swapped for the shared empty instance.
    if (extraPredictorsCopy.size() == 0) {
      // Don't have to check or copy anything else.
      return new InputPeriod(dayRange, usage, EMPTY_EXTRA_PREDICTORS);
    }
    for (Map.Entry<String, Double> e : extraPredictorsCopy.entrySet()) {
      String key = e.getKey();
      Check.extraPredictorKeyRead(key);
      Double valueDouble = e.getValue();
      // Null values must be rejected because getExtraPredictor reads a null as "key absent".
      if (valueDouble == null) {
        throw new InvalidObjectException("Null value for extra-predictor key " + key);
      }
      streamCheckValue(valueDouble, true);
    }
    return new InputPeriod(dayRange, usage, extraPredictorsCopy);
  }

}

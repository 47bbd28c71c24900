package net.fenvonex.api.regression;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.DayRanges;

/**
 * The usage data input to the regression calculations: a chronological sequence of
 * non-overlapping {@link InputPeriod}s.
 * <p>
 * If you wish to include extra predictors to be considered for use by the regression calculations,
 * they must:
 * <ol>
 * <li>Be given identical extra-predictor keys for all {@link InputPeriod}s. If you are missing data
 * for a particular extra predictor for a particular {@link InputPeriod}, just leave the entire
 * {@link InputPeriod} out of the {@link InputData}.</li>
 * <li>Number at most 2.</li>
 * </ol>
 * </p>
 * <p>
 * At least 3 periods (plus one more for each extra predictor) are required, and at most 1096 are
 * allowed.
 * </p>
 * <p>
 * {@link InputData} is serialized through a private serialization proxy.
 * </p>
 */
public final class InputData implements Serializable {
  /**
   * Enforced by the helpers before construction and by readObject, not by the private constructor.
   */
  static private final int MAX_PERIOD_COUNT = 1096;
  static private final Character CONTIGUOUS = new Character('c');

  static private final InputPeriod[] EMPTY_ARRAY = new InputPeriod[0];

  private final InputPeriod[] inputPeriods;

  /**
   * The input periods must be given in chronological order, each starting after the previous one
   * finished.
   * 
   * @param inputPeriods
   *          Does not retain a reference to the given array.
   * @throws NullPointerException
   *           If <em>inputPeriods</em> is <code>null</code> or any of its elements are
   *           <code>null</code>.
   * @throws IllegalArgumentException
   *           If there are too few or too many <em>inputPeriods</em>, if a period does not start
   *           after the previous one finished, or if the {@link InputPeriod#extraPredictorKeys()}
   *           are different for different {@link InputPeriod}s.
   */
  public InputData(InputPeriod[] inputPeriods) {
    this(checkAndClone(inputPeriods), false, false);
  }

  /**
   * Equivalent to {@link #InputData(InputPeriod[])} but with additional type safety when at least
   * one input period is known.
   */
  public InputData(InputPeriod firstInputPeriod, InputPeriod... additionalInputPeriods) {
    this(checkAndCombine(firstInputPeriod, additionalInputPeriods), false, false);
  }

  /**
   * Equivalent to {@link #InputData(InputPeriod[])} but takes the input periods from an
   * {@link Iterable}.
   */
  public InputData(Iterable<InputPeriod> inputPeriods) {
    this(checkAndGetArray(inputPeriods), false, false);
  }

  /** Lazily created; answers {@link #isContiguous()}. */
  private transient Comparable<Character> contiguousComparable;

  /**
   * The comparable is created on first use and kept. A non-zero comparison against the code counts
   * as true.
   */
  private boolean getContiguousCacheResult(Character code) {
    Comparable<Character> comparable = contiguousComparable;
    if (comparable == null) {
      contiguousComparable = comparable = CalcAccess.newContiguousCacheComparable(inputPeriods);
    }
    return comparable.compareTo(code) != 0;
  }

  /** Returns the input period at <em>index</em>. */
  public InputPeriod periodAt(int index) {
    return inputPeriods[index];
  }

  /** Returns the number of input periods. */
  public int periodCount() {
    return inputPeriods.length;
  }

  /** Returns a copy of the input periods. */
  public InputPeriod[] getPeriods() {
    return inputPeriods.clone();
  }

  /**
   * Returns a {@link DayRange} from the first day of the first {@link InputPeriod} to the last day
   * of the last {@link InputPeriod}.
   */
  public DayRange fullRange() {
    // Relies on the array being non-empty and in chronological order, both enforced at
    // construction.
    return new DayRange(inputPeriods[0].dayRange().first(),
        inputPeriods[inputPeriods.length - 1].dayRange().last());
  }

  /**
   * Returns whether the input periods are contiguous (have no gaps between them).
   */
  public boolean isContiguous() {
    return getContiguousCacheResult(CONTIGUOUS);
  }

  /**
   * Returns the set of keys identifying extra-predictor data for each period, in an unmodifiable
   * set - it has the same keys as for all input periods, or an empty set if there is no
   * extra-predictor data.
   */
  public Set<String> extraPredictorKeys() {
    // The first period stands for all of them, since construction requires equal key sets.
    return inputPeriods[0].extraPredictorKeys();
  }

  /**
   * All public constructors pass false, false for full checking. The flags only let callers skip
   * checks they have already made; the minimum length is always enforced. When checks are skipped,
   * last stays at safe[0], which is fine because all periods share the same keys.
   */
  private InputData(InputPeriod[] safe, boolean isKnownValidExceptForLength,
      boolean areExtraPredictorKeysKnownValid) {
    // Rejected before safe[0] is read. The message assumes no extra predictors because no keys are
    // known yet.
    if (safe.length == 0) {
      throw new IllegalArgumentException(mustAddMessage(3, 0, 0));
    }
    // Check for nulls, ordering and matching extra-predictor keys.
    InputPeriod last = safe[0];
    if (!isKnownValidExceptForLength) {
      if (last == null) {
        throw new NullPointerException(nullItemMessage(0));
      }
      for (int i = 1; i < safe.length; i++) {
        InputPeriod test = safe[i];
        if (test == null) {
          throw new NullPointerException(nullItemMessage(i));
        }
        // The check is strict, so adjacent periods are allowed (one ending on the 31st, the next
        // starting on the 1st) but overlapping or same-day starts are not.
        if (!test.dayRange().first().after(last.dayRange().last())) {
          throw new IllegalArgumentException("Problem DayRange at index " + i + " ("
              + test.dayRange() + ") - it must start after the previous DayRange ("
              + last.dayRange() + ") finished.");
        }
        // Comparing each period only with its predecessor is enough, because set equality carries
        // along the whole array.
        if (!areExtraPredictorKeysKnownValid && !test.extraPredictorsKeyEqualsOrderUnimportant(last)) {
          throw new IllegalArgumentException("The item at index " + i + " has different "
              + "extra-predictor keys to previous items.  If adding extra predictors the same "
              + "predictors must be present for each and every InputPeriod.  If you are missing "
              + "extra-predictor data for some periods, just leave those periods out of the "
              + "InputData.");
        }
        last = test;
      }
    }
    // Each extra predictor raises the minimum number of periods by one.
    int noExtraPredictors = last.extraPredictorCount();
    // For example, with 2 extra predictors at least 5 periods are needed.
    int minimum = 3 + noExtraPredictors;
    if (safe.length < minimum) {
      throw new IllegalArgumentException(mustAddMessage(minimum, safe.length, noExtraPredictors));
    }
    this.inputPeriods = safe;
  }

  /**
   * Two {@link InputData}s are equal if they contain equal {@link InputPeriod}s in the same order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof InputData)) {
      return false;
    }
    final InputData d = (InputData) o;
    // Order-sensitive: the same periods in a different order are not equal.
    return Arrays.equals(this.inputPeriods, d.inputPeriods);
  }

  /**
   * Consistent with {@link #equals(Object)}.
   */
  @Override
  public int hashCode() {
    // Zero means not yet computed, so a hash that really is zero is recomputed on every call.
    int hashCode = cachedHashCode;
    if (hashCode == 0) {
      hashCode = 17;
      for (InputPeriod p : inputPeriods) {
        hashCode = 31 * hashCode + p.hashCode();
      }
      cachedHashCode = hashCode;
    }
    return hashCode;
  }

  /**
   * Returns a string with the number of periods and the first and last periods.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("InputData[").append(inputPeriods.length)
        .append(" periods from [").append(inputPeriods[0]).append("] to [")
        .append(inputPeriods[inputPeriods.length - 1]).append("]]");
    return sb.toString();
  }


  // --- Miscellaneous ---

  private static String nullItemMessage(int index) {
    return "Null item at index " + index + ".";
  }

  private static final String mustAddMessage(int minimum, int added, int extraPredictors) {
    final StringBuilder sb = new StringBuilder(added);
    sb.append(added).append(" InputPeriod ");
    if (added != 1) {
      sb.append("items ");
    }
    sb.append("is not enough. ");
    if (extraPredictors > 0) {
      sb.append("With ").append(extraPredictors).append(" extra predictor");
      if (extraPredictors > 1) {
        sb.append("s");
      }
      sb.append(" y");
    } else {
      sb.append("Y");
    }
    sb.append("ou must have at least ").append(minimum)
        .append(" (although this is just a bare minimum to generate regressions - realisitically "
            + "you really want at least ").append(10 + extraPredictors).append(" for useful "
                + "results).");
    return sb.toString();
  }

  private static void checkMaxPeriodCount(int count) {
    if (count > MAX_PERIOD_COUNT) {
      throw new IllegalArgumentException(count + " input periods is too many - the maximum allowed "
          + "is " + MAX_PERIOD_COUNT + ".");
    }
  }

  private static InputPeriod[] checkAndClone(InputPeriod[] inputPeriods) {
    Check.notNull(inputPeriods, "inputPeriods");
    // Length is checked before copying, while null elements are left for the constructor. The
    // clone means later changes to the caller's array are not seen, though the elements themselves
    // are shared.
    checkMaxPeriodCount(inputPeriods.length);
    return inputPeriods.clone();
  }

  private static InputPeriod[] checkAndCombine(InputPeriod firstInputPeriod,
      InputPeriod... additionalInputPeriods) {
    Check.notNull(firstInputPeriod, "firstInputPeriod");
    Check.notNull(additionalInputPeriods, "additionalInputPeriods");
    final int combinedLength = additionalInputPeriods.length + 1;
    // The first period plus the varargs, for example 1 + 4 = 5.
    checkMaxPeriodCount(combinedLength);
    InputPeriod[] array = new InputPeriod[combinedLength];
    array[0] = firstInputPeriod;
    System.arraycopy(additionalInputPeriods, 0, array, 1, additionalInputPeriods.length);
    return array;
  }

  private static InputPeriod[] checkAndGetArray(Iterable<InputPeriod> inputPeriods) {
    Check.notNull(inputPeriods, "inputPeriods");
    // For a collection, toArray with an empty array returns a new array, so no further copy is
    // needed. Null elements pass through and are rejected by the constructor.
    if (inputPeriods instanceof Collection<?>) {
      final InputPeriod[] array =
          ((Collection<InputPeriod>) inputPeriods).toArray(InputData.EMPTY_ARRAY);
      checkMaxPeriodCount(array.length);
      return array;
    } else {
      // No choice but to create an array list to delegate to toArray();
      final List<InputPeriod> list = new ArrayList<>();
      for (InputPeriod p : inputPeriods) {
        list.add(p);
      }
      checkMaxPeriodCount(list.size());
      return list.toArray(InputData.EMPTY_ARRAY);
    }
  }

  private static final long serialVersionUID = 1L;
  private transient int cachedHashCode;


  /**
   * We need to get {@link InputPeriod} subarrays (wrapped as new {@link InputData} objects), so we
   * can use stuff in {@link DayRanges}.
   */
  private static abstract class CalcAccess extends DayRanges {
    /**
     * This adapter lets the DayRanges code work on InputPeriod arrays through their day ranges.
     */
    static final Calc<InputPeriod> calc = new Calc<InputPeriod>() {
      @Override
      protected Day getFirstDay(InputPeriod range) {
        return range.dayRange().first();
      }

      @Override
      protected Day getLastDay(InputPeriod range) {
        return range.dayRange().last();
      }

      @Override
      protected DayRange getDayRange(InputPeriod v) {
        return v.dayRange();
      }

      @Override
      protected InputPeriod[] newArray(int length) {
        return new InputPeriod[length];
      }
    };

    CalcAccess() {
      super(false); // Constructor will never be called.
    }

    static Comparable<Character> newContiguousCacheComparable(InputPeriod[] sortedDisjointArray) {
      return calc.newContiguousCacheComparable(sortedDisjointArray);
    }

    static InputPeriod[] subRangesWithinOrNull(InputPeriod[] ranges, DayRange range) {
      return calc.subRangesWithinOrNull(ranges, range);
    }
  }

  /**
   * @return <code>null</code> if no days from <em>dayRange</em> are in this {@link InputData},
   *         otherwise a new {@link InputData} containing just the input data within that range (the
   *         same objects as in this {@link InputData}).  If <em>dayRange</em> covers all of the
   *         input data, then this {@link InputData} will be returned.
   * @throws NullPointerException
   *           If <em>dayRange</em> is <code>null</code>.
   */
  InputData getIntersectionOrNull(DayRange dayRange) {
    Check.notNull(dayRange, "dayRange");
    final InputPeriod[] ranges = inputPeriods;
    final InputPeriod[] newArray = CalcAccess.subRangesWithinOrNull(ranges, dayRange);
    if (newArray == null) {
      return null;
    }
    // Same object if this includes the given range.
    if (newArray == ranges) {
      return this;
    }
    // Checked with subRangesWithinOrNull().
    return new InputData(newArray, true, true);
  }

  // --- Serialization ---

  private static final class SerializationProxy implements Serializable {
    private static final long serialVersionUID = -687312240188701060L;
    private transient InputData inputData;

    SerializationProxy(InputData d) {
      inputData = d;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
      s.defaultWriteObject();
      s.writeInt(inputData.inputPeriods.length);
      Set<String> extraPredictorKeys = inputData.extraPredictorKeys();
      s.writeInt(extraPredictorKeys.size());
      // The keys are written once, and every period's values follow in this same key order. Values
      // are looked up by key, so each period's own insertion order does not matter.
      for (String key : extraPredictorKeys) {
        s.writeObject(key);
      }
      for (InputPeriod p : inputData.inputPeriods) {
        s.writeObject(p.dayRange());
        s.writeDouble(p.usage());
        for (String key : extraPredictorKeys) {
          s.writeDouble(p.getExtraPredictor(key));
        }
      }
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
      s.defaultReadObject();
      int periodCount = s.readInt();
      // Both counts are bounded before any array is sized from them, so a stream value cannot
      // trigger a huge allocation.
      if (periodCount > 0 && periodCount <= MAX_PERIOD_COUNT) {
        InputPeriod[] periods = new InputPeriod[periodCount];
        int extraPredictorCount = s.readInt();
        if (extraPredictorCount >= 0 && extraPredictorCount <= 2) {
          String[] extraPredictorKeys = new String[extraPredictorCount];
          try {
            for (int i = 0; i < extraPredictorCount; i++) {
              String key = (String) s.readObject();
              Check.extraPredictorKeyRead(key);
              extraPredictorKeys[i] = key;
            }
            InputPeriod.StreamFactory factory =
                new InputPeriod.StreamFactory(new HashSet<>(Arrays.asList(extraPredictorKeys)));
            for (int i = 0; i < periodCount; i++) {
              DayRange dayRange = (DayRange) s.readObject();
              double usage = s.readDouble();
              if (extraPredictorCount == 0) {
                periods[i] = factory.create(dayRange, usage);
              } else {
                LinkedHashMap<String, Double> extraPredictors =
                    new LinkedHashMap<>(extraPredictorCount);
                for (int j = 0; j < extraPredictorCount; j++) {
                  extraPredictors.put(extraPredictorKeys[j], s.readDouble());
                }
                periods[i] = factory.create(dayRange, usage, extraPredictors);
              }
            }
            // Each period's key set has been matched to the factory's, so only nulls, ordering and
            // length remain to check.
            inputData = new InputData(periods, false, true);
            return;
          } catch (RuntimeException e) {
            throw new InvalidObjectException(e.getMessage());
          }
        }
        throw new InvalidObjectException("Invalid number of extra predictors: "
            + extraPredictorCount + ".");
      }
      throw new InvalidObjectException("Invalid number of periods: " + periodCount + ".");
    }

    /**
     * Replaces the proxy with the rebuilt InputData in the deserialized graph.
     */
    private Object readResolve() throws InvalidObjectException {
      return inputData;
    }
  }

  /**
   * Only the proxy's compact form is ever written, never this object's fields.
   */
  private Object writeReplace() {
    return new SerializationProxy(this);
  }

  /**
   * Streams holding an InputData directly, rather than its proxy, are rejected so every
   * deserialized instance goes through the proxy's validation.
   */
  private void readObject(ObjectInputStream s) throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }
}

package net.fenvonex.api.data;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**A single data value (e.g. a degree-day total or an average) with the
 * percentage of it that was estimated.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public abstract class DataValue implements Serializable {

  private static final long serialVersionUID = 1L;

  DataValue() {
  }

  /**The numeric value.
   * @return The numeric value, never NaN or infinite.
   */
  public abstract double value();

  /**The percentage (0 to 100) of the value that was estimated rather than
   * measured.
   * @return The percentage of the value that was estimated.
   */
  public abstract double percentageEstimated();

  /**
   * Compares the numbers by their bit patterns, the same as valueHashCode.
   */
  final boolean valueEquals(DataValue other) {
    return Double.doubleToLongBits(value())
            == Double.doubleToLongBits(other.value())
        && Double.doubleToLongBits(percentageEstimated())
            == Double.doubleToLongBits(other.percentageEstimated());
  }

  final int valueHashCode() {
    int hash = 17;
    long l = Double.doubleToLongBits(value());
    hash = 31 * hash + (int) (l ^ (l >>> 32));
    l = Double.doubleToLongBits(percentageEstimated());
    hash = 31 * hash + (int) (l ^ (l >>> 32));
    return hash;
  }

  /**
   * The value, and the percentage estimated only when it is not 0: "12.5" or
   * "12.5 (10.0% estimated)".
   */
  final String valueToString() {
    if (percentageEstimated() == 0) {
      return Double.toString(value());
    }
    return value() + " (" + percentageEstimated() + "% estimated)";
  }

  final void streamCheckValue(double value) throws InvalidObjectException {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      throw new InvalidObjectException("Stream has invalid instance of class "
          + getClass() + " with value " + value + ".");
    }
  }

  final void streamCheckPercentageEstimated(double percentageEstimated)
      throws InvalidObjectException {
    if (!(percentageEstimated >= 0 && percentageEstimated <= 100)) {
      throw new InvalidObjectException("Stream has invalid instance of class "
          + getClass() + " with percentageEstimated " + percentageEstimated
          + ".");
    }
  }

  static double getValidValueOrThrow(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      throw new IllegalArgumentException("Invalid value (" + value
          + ") - it must be a finite number.");
    }
    return value;
  }

  static double getValidPercentageEstimatedOrThrow(
      double percentageEstimated) {
    if (!(percentageEstimated >= 0 && percentageEstimated <= 100)) {
      throw new IllegalArgumentException("Invalid percentageEstimated ("
          + percentageEstimated + ") - it must be between 0 and 100.");
    }
    return percentageEstimated;
  }

  /**Returns a {@link DataValue} that is not tied to a range of days, such as
   * an average.
   * @param value The numeric value.
   * @param percentageEstimated The percentage (0 to 100) of the value that was
   *   estimated.
   * @return The {@link DataValue}.
   * @throws IllegalArgumentException If the value is NaN or infinite, or the
   *   percentage is not between 0 and 100.
   */
  public static DataValue of(double value, double percentageEstimated) {
    return new SimpleValue(getValidValueOrThrow(value),
        getValidPercentageEstimatedOrThrow(percentageEstimated));
  }

  private static final class SimpleValue extends DataValue {

    private static final long serialVersionUID = 1L;

    private final double value;
    private final double percentageEstimated;

    SimpleValue(double value, double percentageEstimated) {
      this.value = value;
      this.percentageEstimated = percentageEstimated;
    }

    @Override
    public double value() {
      return value;
    }

    @Override
    public double percentageEstimated() {
      return percentageEstimated;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof SimpleValue)) return false;
      return valueEquals((SimpleValue) other);
    }

    @Override
    public int hashCode() {
      return valueHashCode();
    }

    @Override
    public String toString() {
      return valueToString();
    }

    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException {
      s.defaultReadObject();
      streamCheckValue(value);
      streamCheckPercentageEstimated(percentageEstimated);
    }

  }

}

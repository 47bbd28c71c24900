package net.fenvonex.api.data;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;

/**Represents one or more pieces of data that span a time period, e.g. a
 * heating degree-day value.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public abstract class DatedDataValue extends DataValue {
  /**
   * Private, so only the classes nested in this file can extend DatedDataValue, which limits
   * subtypes to the four concrete classes below.
   */
  private DatedDataValue() {
  }
  
  /**The range of {@link Day}s over which the {@link #value()} applies.
   * @return The range of {@link Day}s over which the {@link #value()}
   *   applies.
   */
  public abstract DayRange dayRange();
  
  /**The first {@link Day} in the range that an instance of this class
   * represents.
   * @return The first {@link Day} in the range that an instance of this
   *   class represents.
   * @see #lastDay()
   */
  public abstract Day firstDay();
  
  /**The last {@link Day} in the range that an instance of this class
   * represents.
   * @return The last {@link Day} in the range that an instance of this
   *   class represents.
   * @see #firstDay()
   */
  public abstract Day lastDay();
  
  /**
   * Redeclared abstract so that no subtype can inherit these from DataValue; the abstract
   * single-day and multi-day classes must each supply their own.
   */
  @Override
  public abstract boolean equals(Object other);
  
  @Override
  public abstract int hashCode();
  
  @Override
  public abstract String toString();
  
  
  /**Convenience class for instances of DatedDataValue that represent data for
   * a single day.
   */
  private static abstract class AbstractSingleDayValue
      extends DatedDataValue {
    
    AbstractSingleDayValue() {
    }
    
    /**
     * Matches on the AbstractSingleDayValue type, not the concrete class, so an estimated and a
     * non-estimated single-day value can compare equal. A single-day value never equals a
     * multi-day one.
     */
    @Override
    public final boolean equals(Object other) {
      if (this == other) return true;
      if(!(other instanceof AbstractSingleDayValue)) return false;
      AbstractSingleDayValue castedOther = (AbstractSingleDayValue)other;
      return super.valueEquals(castedOther)
          && firstDay().equals(castedOther.firstDay());
    }
    
    @Override
    public final int hashCode() {
      // Uses the same fields as equals; change both together.
      int hash = super.valueHashCode();
      hash = 31 * hash + firstDay().hashCode();
      return hash;
    }
    
    /** @throws InvalidObjectException If the passed {@link Day} is
     *   {@code null}.
     */
    final void streamCheckDay(Day day) throws InvalidObjectException {
      if (day == null) {
        throw new InvalidObjectException("Stream has invalid instance of"
            + " class " + this.getClass() + " with null Day.");
      }
    }
    
    @Override
    public final String toString() {
      return firstDay() + ": " + super.valueToString();
    }
    
  }
  
  
  /**
   * Only created when percentageEstimated is exactly 0, so it stores no percentage and always
   * reports 0.
   */
  private static final class SingleDayValue extends AbstractSingleDayValue
      implements Serializable {
    
    private static final long serialVersionUID = 1489196086607106439L;
    
    private final Day day;
    private final double value;
    
    SingleDayValue(Day day, double value) {
      this.day = day;
      this.value = value;
    }
    
    @Override
    public DayRange dayRange() {
      // A new DayRange is built on each call, with the one day as both its first and last.
      return new DayRange(day, day);
    }
    
    @Override
    public Day firstDay() {
      return day;
    }
    
    @Override
    public Day lastDay() {
      return day;
    }
    
    @Override
    public double value() {
      return value;
    }
    
    @Override
    public double percentageEstimated() {
      return 0.0;
    }
    
    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException {
      // The default fields must be read before they can be checked. A stream with a null day is
      // rejected here rather than producing an instance the factories could never create.
      s.defaultReadObject();
      super.streamCheckDay(day);
      super.streamCheckValue(value);
    }
    
  }
  
  
  /**
   * The factories create this class only for a nonzero percentage, but readObject does not require
   * it to be nonzero.
   */
  private static final class EstimatedSingleDayValue
      extends AbstractSingleDayValue implements Serializable {
    
    private static final long serialVersionUID = 2086631110251428955L;
    
    private final Day day;
    private final double value;
    private final double percentageEstimated;
    
    EstimatedSingleDayValue(
        Day day,
        double value,
        double percentageEstimated) {
      this.day = day;
      this.value = value;
      this.percentageEstimated = percentageEstimated;
    }
    
    @Override
    public DayRange dayRange() {
      return new DayRange(day, day);
    }
    
    @Override
    public Day firstDay() {
      return day;
    }
    
    @Override
    public Day lastDay() {
      return day;
    }
    
    @Override
    public double value() {
      return value;
    }
    
    @Override
    public double percentageEstimated() {
      return percentageEstimated;
    }
    
    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException {
      s.defaultReadObject();
      super.streamCheckDay(day);
      super.streamCheckValue(value);
      super.streamCheckPercentageEstimated(percentageEstimated);
    }
    
  }
  
  
  /**Convenience class for instances of DatedDataValue that represent data for
   * more than a single day.
   */
  private static abstract class AbstractMultiDayValue
      extends DatedDataValue {
    
    AbstractMultiDayValue() {
    }
    
    /**
     * Both ends of the range take part in equality, so ranges with the same first day but
     * different last days are not equal.
     */
    @Override
    public final boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof AbstractMultiDayValue)) return false;
      AbstractMultiDayValue castedOther = (AbstractMultiDayValue)other;
      return super.valueEquals(castedOther)
          && firstDay().equals(castedOther.firstDay())
          && lastDay().equals(castedOther.lastDay());
    }
    
    @Override
    public final int hashCode() {
      int hash = super.valueHashCode();
      hash = 31 * hash + firstDay().hashCode();
      hash = 31 * hash + lastDay().hashCode();
      return hash;
    }
    
    /**
     * Requires lastDay to be strictly after firstDay. The factory sends a range whose first and
     * last days are equal to the single-day classes, so a stream holding such a range for a
     * multi-day class is rejected.
     */
    final void streamCheckDayRange(Day firstDay, Day lastDay)
        throws InvalidObjectException {
      if (   firstDay == null
          || lastDay == null)
        throw new InvalidObjectException("Serialized instance of"
            + " class " + this.getClass() + " has a null Day object.");
      else if (!lastDay.after(firstDay))
        throw new InvalidObjectException("Serialized instance of"
            + " class " + this.getClass()
            + " has firstDay (" + firstDay + ") and lastDay (" + lastDay + ")"
            + " values that are not allowed for this sub-type of"
            + " DatedDataValue.");
    }
    
    @Override
    public final String toString() {
      // Shows the whole range because a multi-day value is not identified by its first day alone.
      return dayRange() + ": " + super.valueToString();
    }
    
  }
  
  
  private static final class MultiDayValue
      extends AbstractMultiDayValue implements Serializable {
    
    private static final long serialVersionUID = 3080194204371057729L;
    
    private final Day firstDay;
    private final Day lastDay;
    private final double value;
    
    private MultiDayValue(Day firstDay, Day lastDay, double value) {
      this.firstDay = firstDay;
      this.lastDay = lastDay;
      this.value = value;
    }
    
    @Override
    public DayRange dayRange() {
      return new DayRange(firstDay, lastDay);
    }
    
    @Override
    public Day firstDay() {
      return firstDay;
    }
    
    @Override
    public Day lastDay() {
      return lastDay;
    }
    
    @Override
    public double value() {
      return value;
    }
    
    @Override
    public double percentageEstimated() {
      return 0;
    }
    
    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException {
      s.defaultReadObject();
      super.streamCheckDayRange(firstDay, lastDay);
      super.streamCheckValue(value);
    }
    
  }
  
  
  private static final class EstimatedMultiDayValue
      extends AbstractMultiDayValue implements Serializable {
    
    private static final long serialVersionUID = -7095777234969048615L;
    
    private final Day firstDay;
    private final Day lastDay;
    private final double value;
    private final double percentageEstimated;
    
    private EstimatedMultiDayValue(
        Day firstDay,
        Day lastDay,
        double value,
        double percentageEstimated) {
      this.firstDay = firstDay;
      this.lastDay = lastDay;
      this.value = value;
      this.percentageEstimated = percentageEstimated;
    }
    
    @Override
    public DayRange dayRange() {
      return new DayRange(firstDay, lastDay);
    }
    
    @Override
    public Day firstDay() {
      return firstDay;
    }
    
    @Override
    public Day lastDay() {
      return lastDay;
    }
    
    @Override
    public double value() {
      return value;
    }
    
    @Override
    public double percentageEstimated() {
      return percentageEstimated;
    }
    
    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException {
      s.defaultReadObject();
      super.streamCheckDayRange(firstDay, lastDay);
      super.streamCheckValue(value);
      super.streamCheckPercentageEstimated(percentageEstimated);
    }
    
  }
  
  
  /**Returns an instance of {@link DatedDataValue} for data over a single
   * {@link Day}.
   * @param value The actual numeric data value for the time period.
   * @param percentageEstimated The percentage (i.e. between 0 and 100) of the
   *   data value that is estimated rather than measured.
   * @param singleDay The single {@link Day} for which the value applies.
   * @return An instance of {@link DatedDataValue} for data over a single
   *   {@link Day}.
   * @throws IllegalArgumentException If the percentage value passed is not
   *   between {@code 0} and {@code 100}, inclusive.
   * @throws NullPointerException If the passed {@link Day} is {@code null}.
   */
  public static DatedDataValue of(
      double value,
      double percentageEstimated,
      Day singleDay) {
    // The value and percentage are checked before the day, so an invalid number is reported even
    // when the day is also null.
    value = getValidValueOrThrow(value);
    percentageEstimated = getValidPercentageEstimatedOrThrow(
        percentageEstimated);
    if (singleDay == null)
      throw new NullPointerException("singleDay cannot be null.");
    // Exact comparison after validation: 0 selects SingleDayValue, and any other valid percentage,
    // such as 0.5, selects EstimatedSingleDayValue.
    if (percentageEstimated == 0)
      return new SingleDayValue(singleDay, value);
    else
      return new EstimatedSingleDayValue(singleDay, value, percentageEstimated);
  }
  
  /**Returns an instance of {@link DatedDataValue} for data over one or more
   * {@link Day}s.
   * @param value The actual numeric data value for the time period.
   * @param percentageEstimated The percentage (i.e. between 0 and 100) of the
   *   data value that is estimated rather than measured.
   * @param dayRange The first and last {@link Day} for which the value applies.
   * @return An instance of {@link DatedDataValue} for data over the period from
   *   the first {@link Day} in the passed {@link DayRange} to the last
   *   {@link Day} in the range.
   * @throws IllegalArgumentException If the percentage value passed is not
   *   between {@code 0} and {@code 100}, inclusive.
   * @throws NullPointerException If the passed {@link DayRange} is
   *   {@code null}.
   */
  public static DatedDataValue of(
      double value,
      double percentageEstimated,
      DayRange dayRange) {
    value = getValidValueOrThrow(value);
    percentageEstimated = getValidPercentageEstimatedOrThrow(
        percentageEstimated);
    if (dayRange == null)
      throw new NullPointerException("dayRange cannot be null.");
    
    final Day firstDay = dayRange.first();
    final Day lastDay = dayRange.last();
    // A one-day range produces the same class as the single-Day overload, so values for the same
    // day compare equal whichever overload built them.
    if (firstDay.equals(lastDay)) {
      // The dayRange contains only one day, so create a value of the
      // corresponding class:
      if (percentageEstimated == 0)
        return new SingleDayValue(firstDay, value);
      else
        return new EstimatedSingleDayValue(firstDay, value, percentageEstimated);
    } else {
      // The dayRange contains more than one day, so create a value of the
      // corresponding class:
      if (percentageEstimated == 0)
        return new MultiDayValue(firstDay, lastDay, value);
      else
        return new EstimatedMultiDayValue(
            firstDay, lastDay, value, percentageEstimated);
    }
  }

}

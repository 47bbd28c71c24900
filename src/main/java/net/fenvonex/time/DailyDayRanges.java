/*
 * A RegularDayRanges whose sub-ranges are single days, one for each day of a single DayRange.
 * Counting, lookup by index and finding a position all delegate to that full range, because the
 * n-th sub-range is just its n-th day. RANGES_STRATEGY supplies the one-day period used to build
 * these sets. readObject rejects a stream that leaves the full range null.
 */
package net.fenvonex.time;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This implementation of DayRanges has ranges for every day in the given range.
 * <p>
 * This class is immutable.
 * 
 */
final class DailyDayRanges extends RegularDayRanges implements Serializable {

  private static final long serialVersionUID = 2891491412533427831L;

  private final DayRange fullRange;  // Never null.
  
  DailyDayRanges(DayRange fullRange) {
    Check.notNull(fullRange, "fullRange");
    this.fullRange = fullRange;
  }
  
  /** Constructor used by {@link #create(RegularDayRanges.CreateSpec)}. */
  private DailyDayRanges(RegularDayRanges.CreateSpec createSpec) {
    // Takes the spec's range as given, without the null check the other constructor makes.
    fullRange = createSpec.fullRange;
  }
  
  @Override
  public final DayRange fullRange() {
    return fullRange;
  }
  
  @Override
  final Day firstDay() {
    return fullRange.first();
  }
  
  @Override
  final Day lastDay() {
    return fullRange.last();
  }
  
  @Override
  final int countImpl() {
    return fullRange.dayCount();
  }
  
  @Override
  Day firstInRange(int index) {
    return fullRange.dayAt(index);
  }
  
  @Override
  Day lastInRange(Day firstInRange) {
    // Each sub-range is one day, so its last day is its first.
    return firstInRange;
  }
  
  @Override
  DayRanges create(RegularDayRanges.CreateSpec createSpec) {
    return new DailyDayRanges(createSpec);
  }
  
  @Override
  int indexOfImpl(DayRange dayRange) {
    // Only a one-day range can equal a sub-range; a two-day range returns -1 without searching.
    if (dayRange.dayCount() != 1) {
      return -1;
    }
    return fullRange.indexOf(dayRange.first());
  }
  
  @Override
  int indexOfImpl(Day day) {
    return fullRange.indexOf(day);
  }
  
  @Override
  MaybeEmptyDayRanges subRangesWithinImpl(DayRange range) {
    // No overlap gives the empty set; otherwise the overlap becomes a new set of daily ranges.
    DayRange intersection = fullRange.intersectionOrNull(range);
    if (intersection == null) {
      return getEmpty();
    }
    return intersection.toDailyDayRanges();
  }
  
  @Override
  String getTypeStringOrNull() {
    return "daily";
  }
  
  static final DayRange.RangesStrategy RANGES_STRATEGY = 
      new DayRange.RangesStrategy () {

    @Override
    public Day _firstOfPeriod(Day day) {
      return day;
    }

    @Override
    public Day _plusPeriod(Day day) {
      // A period is one day, so stepping moves to the next day and _firstOfPeriod returns the day
      // unchanged.
      return day._next();
    }
   
    @Override
    public MaybeEmptyDayRanges newSetWithChecking(DayRange dayRange) {
      return new DailyDayRanges(dayRange);
    } 
    
    @Override
    public DayRanges newSet(DayRange.TrustedDayRange trustedDayRange) {
      return new DailyDayRanges(trustedDayRange.dayRange);
    }    
    
  };

  /**
   * Checks contents.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // defaultReadObject does not run the constructor's check, so this keeps fullRange never null
    // after deserialization.
    if (fullRange == null) {
      throw new InvalidObjectException("Invalid DailyDayRanges in stream");
    }
  } 
  
}

package net.fenvonex.time;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Day of the week.
 * <p>
 * This class is threadsafe (because it is immutable).
 * 
 */
public enum DayOfWeek implements Serializable {
  
  MONDAY(1, "Monday"),
  TUESDAY(2, "Tuesday"),
  WEDNESDAY(3, "Wednesday"),
  THURSDAY(4, "Thursday"),
  FRIDAY(5, "Friday"),
  SATURDAY(6, "Saturday"),
  SUNDAY(7, "Sunday");
  
  private final int isoIndex;  // 1 for Monday ... 7 for Sunday, as per ISO-8601.
  private final String string;
  
  private static final Map<String, DayOfWeek> STRING_MAP;
  private static final DayOfWeek[] ISO_INDEX_LOOKUP;
  
  static {
    STRING_MAP = new HashMap<String, DayOfWeek>(7);
    ISO_INDEX_LOOKUP = new DayOfWeek[7];
    for (DayOfWeek dow : values()) {
      STRING_MAP.put(dow.string, dow);
      ISO_INDEX_LOOKUP[dow.isoIndex-1] = dow;      
    }    
  }
  
  private DayOfWeek(int isoIndex, String string) {
    this.isoIndex = isoIndex;
    this.string = string;
  }
  
  /** 
   * The day of the week as a string.
   */
  @Override
  public String toString() {
    return string;
  }
  
  /**
   * The ISO index for the day of the week, with 1 for Monday, 2 for Tuesday ... 7 for Sunday (i.e. 
   * as per ISO-8601).
   * 
   * @return
   */
  public int isoIndex() {
    return isoIndex;
  }

  /**
   * The index for the day of the week, with 1 for Sunday, 2 for Monday ... 7 for Saturday (i.e. 
   * as per Day methods).
   * 
   * @return
   */  
  int calendarIndex() {
    // Maps the ISO numbering onto Sunday-first numbering. For example, Sunday 7 becomes 1, Monday
    // 1 becomes 2, and Saturday 6 becomes 7.
    if (isoIndex == 7) {
      return 1;
    }
    return isoIndex+1;
  }
  
  /**
   * If this is Monday.
   * 
   * @return
   */  
  public boolean isMonday() {
    return isoIndex == 1;
  }  
  
  /**
   * If this is Tuesday.
   * 
   * @return
   */    
  public boolean isTuesday() {
    return isoIndex == 2;
  }
  
  /**
   * If this is Wednesday.
   * 
   * @return
   */  
  public boolean isWednesday() {
    return isoIndex == 3;
  }
  
  /**
   * If this is Thursday.
   * 
   * @return
   */  
  public boolean isThursday() {
    return isoIndex == 4;
  }

  /**
   * If this is Friday.
   * 
   * @return
   */  
  public boolean isFriday() {
    return isoIndex == 5;
  }  
  
  /**
   * If this is Saturday.
   * 
   * @return
   */    
  public boolean isSaturday() {
    return isoIndex == 6;
  }  

  /**
   * If this is Sunday.
   * 
   * @return
   */  
  public boolean isSunday() {
    return isoIndex == 7;
  }  

  /**
   * The next day of the week, always the day after (i.e. calling next() on a Sunday gives you 
   * Monday rather than {@code this}).
   * 
   * @return
   */  
  public DayOfWeek next() {
    int nextIndex = isoIndex+1;
    // Sunday wraps round to Monday, and previous() wraps Monday round to Sunday, so both methods
    // always return a different day.
    if (nextIndex == 8) {  // 7 (Sunday) + 1
      nextIndex = 1;
    }
    return fromIsoIndex(nextIndex);
  }  
  
  /**
   * The previous day of the week, always the day before (i.e. calling previous() on a 
   * Monday gives you Sunday rather than {@code this}).
   * 
   * @return
   */    
  public DayOfWeek previous() {
    int previousIndex = isoIndex-1;
    if (previousIndex == 0) {
      previousIndex = 7;
    }
    return fromIsoIndex(previousIndex);
  }  
  
  /**
   * The day of the week corresponding to the string.
   * 
   * @param string
   * @throws IllegalArgumentException if the string does not match any day of the week.
   * @return the day of the week
   */
  public static DayOfWeek fromString(String string) 
      throws IllegalArgumentException {
    Check.notNull(string, "string");
    // The match is exact and case-sensitive against the names in toString(), so "Monday" is
    // accepted and "monday" or "MON" throws.
    DayOfWeek dow = STRING_MAP.get(string);
    if (dow == null) {
      throw new IllegalArgumentException("Unrecognized DayOfWeek: " + 
          StringUtil.getLogSafe(string, 30));
    }
    return dow;
  }
  
  /**
   * The day of the week corresponding to the ISO index.
   * 
   * @param isoIndex the ISO index, as per as {@link #isoIndex}
   * @return the day of the week
   */
  public static DayOfWeek fromIsoIndex(int isoIndex) {
    // Rejected with IndexOutOfBoundsException before the array lookup, so the error message names
    // the valid range.
    if (isoIndex < 1 || isoIndex > 7) {
      throw new IndexOutOfBoundsException("Out of bounds DayOfWeek ISO index (" + isoIndex + 
           ") - it should be between " + 1 + " (Monday) and " + 7 + " (Sunday).");
    }
    return ISO_INDEX_LOOKUP[isoIndex-1];
  } 
  
  /**
   * Day corresponding to the Calendar index.
   * 
   * @param index
   * @return
   */
  static DayOfWeek fromCalendarIndex(int index) { 
    // Inverse of calendarIndex(). For example, 7 gives Saturday, 1 gives Sunday, and 2 gives ISO
    // index 1, which is Monday.
    if (index == 7) {
      return DayOfWeek.SATURDAY;
    }
    if (index == 1) {
      return DayOfWeek.SUNDAY;
    }
    return DayOfWeek.fromIsoIndex(index-1);
  }
  
  
}

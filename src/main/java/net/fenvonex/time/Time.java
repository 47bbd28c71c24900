/*
 * Holds a time of day as an hour from 0 to 23 and a minute from 0 to 59. of, fromString,
 * fromCalendar, fromMinutesIntoStandardDay and readResolve all return instances from a lazily
 * filled table with one shared object per minute of the day. The public constructor builds a new,
 * unshared object, so two equal times need not be the same reference and must be compared with
 * equals. fromString accepts hh:mm or hhmm and reports every failure as NumberFormatException. The
 * package-level minute arithmetic counts minutes from midnight and never wraps past it.
 */
package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.Calendar;

/*
 * For holding time of day (hour and minute).
 */
public final class Time implements Comparable<Time>, Serializable {

    private static final long serialVersionUID = 5212139406116328922L;

    /**
     * Bytes are enough, since validation keeps the hour at most 23 and the minute at most 59.
     */
    private final byte hour, minute;

    private static String invalidString(int hour, int minute) {
        return "Invalid Time (" + hour + ":" + minute + ") - ";
    }

    /**
     * Returns null when both parts are in range, otherwise a message naming the first bad part.
     */
    private static String invalidTimeMessageOrNull(int hour, int minute) {
        if (hour < 0 || hour > 23) {
            return invalidString(hour, minute) + "the hour cannot be < 0 or > 23.";
        }
        if (minute < 0 || minute > 59) {
            return invalidString(hour, minute) + "the minute cannot be < 0 or > 59.";
        }
        return null;
    }

    /**
     * Does no checking; only Cache calls it, and only with values that have already been
     * validated.
     */
    private Time(byte hour, byte minute) {
        this.hour = hour; this.minute = minute;
    }

    public Time(int hour, int minute) {
        String invalidMessage = invalidTimeMessageOrNull(hour, minute);
        if (invalidMessage != null) { throw new IllegalArgumentException(invalidMessage); }
        this.hour = (byte) hour; this.minute = (byte) minute;
    }

    public int hour() { return hour; }
    public int minute() { return minute; }
    /**
     * 13:45 gives 13 * 60 + 45 = 825.
     */
    int minutesIntoStandardDay() { return hour * 60 + minute; }

    /**
     * As a nested holder class, its 1440-slot table is created only when Cache is first used.
     */
    private static final class Cache {
        /**
         * One slot per minute of the day, 24 * 60 = 1440, indexed by hour * 60 + minute.
         */
        private static final Time[] ARRAY = new Time[1440];
        static Time get(int hour, int minute) {
            int index = hour * 60 + minute;
            // A hit is returned without taking the lock. On a miss the slot is read again under
            // the lock, so two threads cannot install different objects for the same minute.
            Time fromRacyReadOutsideLock = ARRAY[index];
            if (fromRacyReadOutsideLock != null) { return fromRacyReadOutsideLock; }
            synchronized (ARRAY) {
                Time safeInsideLock = ARRAY[index];
                if (safeInsideLock == null) {
                    ARRAY[index] = safeInsideLock = new Time((byte) hour, (byte) minute);
                }
                return safeInsideLock;
            }
        }
    }

    /**
     * Validation must come before the lookup: without it, of(0, 60) would map to slot 60 and
     * return 01:00.
     */
    public static Time of(int hour, int minute) {
        String invalidMessage = invalidTimeMessageOrNull(hour, minute);
        if (invalidMessage != null) { throw new IllegalArgumentException(invalidMessage); }
        return Cache.get(hour, minute);
    }

    // Input String must be non-null; only expects non-empty strings but checks before accessing chars.
    private static Time fromStringOrNullImpl(String timeString) {
        // With length 5 the colon must be at index 2 ("09:30"); with length 4 the minute follows
        // the hour directly ("0930"). The hour is always taken from the first two characters.
        int minuteStartIndex;
        final int length = timeString.length();
        if (length == 5) {
            if (timeString.charAt(2) != ':') { return null; }
            minuteStartIndex = 3;
        }
        else if (length == 4) { minuteStartIndex = 2; }
        else { return null; }
        try {
            return of(
                Integer.parseInt(timeString.substring(0, 2)),
                Integer.parseInt(timeString.substring(minuteStartIndex)));
        }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * Parse failures give null from fromStringOrNullImpl, which ends in the format message.
     * Out-of-range values such as "24:00" come back from of as IllegalArgumentException and are
     * rethrown as NumberFormatException.
     */
    public static Time fromString(String timeString) throws NumberFormatException {
        if (timeString == null) { throw new NullPointerException("null timeString."); }
        if (timeString.length() == 0) { throw new NumberFormatException("empty timeString."); }
        Time t = null;
        try { t = fromStringOrNullImpl(timeString); }
        catch (IllegalArgumentException e) {
            throw new NumberFormatException(
                "Invalid timeString (" + StringUtil.getLogSafe(timeString, 30) + "): " + e.getMessage());
        }
        if (t != null) { return t; }
        throw new NumberFormatException("Invalid timeString (" + StringUtil.getLogSafe(timeString, 30)
            + "): hh:mm or hhmm format expected.");
    }

    /**
     * HOUR_OF_DAY is the 0 to 23 field, which matches the range this class accepts.
     */
    public static Time fromCalendar(Calendar calendar) {
        return of(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE));
    }

    /**
     * 825 gives hour 825 / 60 = 13 and minute 825 % 60 = 45.
     */
    static Time fromMinutesIntoStandardDay(int minutesIntoDay) {
        if (minutesIntoDay < 0 || minutesIntoDay >= 1440) {
            throw new IllegalArgumentException("minutesIntoDay must be >= 0 and < 1440");
        }
        int hours = minutesIntoDay / 60;
        int minutes = minutesIntoDay % 60;
        return of(hours, minutes);
    }

    /**
     * Pads to two digits only for values of at most two digits, which is all that hour and minute
     * can hold. For example, 7 becomes "07".
     */
    private static String zeroPad(int no) {
        String unpadded = Integer.toString(no);
        if (unpadded.length() == 2) { return unpadded; }
        return "0" + unpadded;
    }

    /**
     * @return A String in the format hhmm.
     */
    public String toNumericString() { return zeroPad(hour) + zeroPad(minute); }

    /**
     * @return A String in the format hh:mm.
     */
    @Override public String toString() { return zeroPad(hour) + ":" + zeroPad(minute); }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Time)) { return false; }
        Time castedObj = (Time) o;
        return this.hour == castedObj.hour && this.minute == castedObj.minute;
    }

    @Override public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + hour;
        hashCode = 31 * hashCode + minute;
        return hashCode;
    }

    /**
     * Returns only -1, 0 or 1, comparing the hour first and then the minute.
     */
    @Override public int compareTo(Time comparisonTime) {
        if (this.hour < comparisonTime.hour) { return -1; }
        if (this.hour > comparisonTime.hour) { return 1; }
        if (this.minute < comparisonTime.minute) { return -1; }
        if (this.minute > comparisonTime.minute) { return 1; }
        return 0;
    }

    public boolean before(Time comparisonTime) { return compareTo(comparisonTime) < 0; }
    public boolean after(Time comparisonTime) { return compareTo(comparisonTime) > 0; }

    /**
     * Positive when this time is later. For 10:15 against 09:50 it is 615 - 590 = 25. There is no
     * wrap past midnight, so an earlier time gives a negative result.
     */
    int minutesAfter(Time comparisonTime) {
        return this.minutesIntoStandardDay() - comparisonTime.minutesIntoStandardDay();
    }

    /**
     * The mirror of minutesAfter: 09:50 is 25 minutes before 10:15.
     */
    int minutesBefore(Time comparisonTime) {
        return comparisonTime.minutesIntoStandardDay() - this.minutesIntoStandardDay();
    }

    /**
     * Validates the fields read from the stream, then swaps in the shared cached object for that
     * minute.
     */
    private Object readResolve() throws InvalidObjectException {
        String invalidMessage = invalidTimeMessageOrNull(hour, minute);
        if (invalidMessage != null) { throw new InvalidObjectException(invalidMessage); }
        return Cache.get(hour, minute);
    }

}

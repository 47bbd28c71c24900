/*
 * Pairs a Day with a Time of day into an immutable value that can be compared, hashed, parsed from
 * text, formatted and serialized. Calendar fields are read from the held Day and Time. Ordering
 * and minute arithmetic combine the two parts: compareTo orders by day and then by time, and
 * minutesAfter and minutesBefore subtract toBigMinute values, which count 1440 minutes per day
 * plus the minutes into the day. Parsing goes through fromString, which rejects null and empty
 * input and lets fromStringOrNullImpl pick the layout by length and separator. Serialization
 * writes a Ser proxy, and reading rebuilds the value through Day.of and Time.of.
 */
package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Pattern;

/** The date and time of day (the minutes within the day) in an immutable,
    timezone-agnostic format. */
public final class DayTime implements Comparable<DayTime>, Serializable {
    private final Day day;
    private final Time time;
    
    /** Thrown if a null argument is passed to this method. */
    public DayTime(Day day, Time time) {
        // Each null part is rejected with a message naming it before any field is assigned.
        if (day == null) throw new NullPointerException("day cannot be null");
        if (time == null) throw new NullPointerException("time cannot be null");
        this.day = day;
        this.time = time;
    }
    
    /** Thrown if year, monthOfYearWithJanAs1, or dayOfMonth correspond to an
        invalid day. */
    public DayTime(
            int year, int monthOfYearWithJanAs1, int dayOfMonth,
            int hour, int minute) {
        // Any exception from Day.of or Time.of propagates unchanged, so no instance with an unset
        // field is created.
        day = Day.of(year, monthOfYearWithJanAs1, dayOfMonth);
        time = Time.of(hour, minute);
    }
    
    /** Thrown if a null argument is passed to this method. */
    public static DayTime of(Day day, Time time) {
        return new DayTime(day, time);
    }
    
    /** Thrown if year, monthOfYearWithJanAs1, or dayOfMonth correspond to an
        invalid day. */
    public static DayTime of(
            int year, int monthOfYearWithJanAs1, int dayOfMonth,
            int hour, int minute) {
        return new DayTime(
                year, monthOfYearWithJanAs1, dayOfMonth,
                hour, minute);
    }
    
    public Day day() { return day; }
    public Time time() { return time; }
    
    public int year() { return day.year(); }
    
    public int monthOfYear() { return day.monthOfYear(); }
    
    public int dayOfMonth() { return day.dayOfMonth(); }
    
    public DayOfWeek dayOfWeek() { return day.dayOfWeek(); }
    
    public int dayOfYear() { return day.dayOfYear(); }
    
    public int hour() { return time.hour(); }
    
    public int minute() { return time.minute(); }
    
    // 1440 minutes in a day.
    static long toBigMinute(Day day, Time time) {
        // Puts every minute of every day on one scale. For example, a toBigDay of 2 and 90 minutes
        // into the day give 1440*2 + 90 = 2970. The 1440L literal makes the product a long.
        return ((1440L * day.toBigDay()) +
                time.minutesIntoStandardDay());
    }
    
    long toBigMinute() {
        return toBigMinute(day, time);
    }
    
    /**
     * Matches exactly one 'T' or space. A string with two separators splits into three parts and
     * is rejected by the length check on split.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[T ]{1}");
    private static final long serialVersionUID = 1L;
    
    private static DayTime fromStringOrNullImpl(
            final String dateTimeString) throws NumberFormatException {
        final int length = dateTimeString.length();
        // A length of 12 is taken as the compact YYYYMMDDhhmm form and skips splitting: the first
        // 8 characters go to Day.fromString and the last 4 to Time.fromString.
        if (length == 12) {
            // quick case: YYYYMMDDhhmm
            return new DayTime(
                    Day.fromString(dateTimeString.substring(0, 8)),
                    Time.fromString(dateTimeString.substring(8)));
        }
        // Each separated layout is 13 to 17 characters long (YYYYMMDDThhmm has 13,
        // YYYY-MM-DDThh:mm has 16). Any other length returns null, which fromString reports as a
        // format error.
        if ((length > 17) || (length < 12)) {
            return null;
        }
        final String[] split = SEPARATOR_PATTERN.split(dateTimeString);
        if (split.length != 2) {
            return null;
        }
        final String dayString = split[0];
        // An input that starts with a separator gives an empty first part. Returning null sends it
        // to the format error instead of into Day.fromString.
        if (dayString.length() == 0) return null;
        final String timeString = split[1];
        if (timeString.length() == 0) return null;
        return new DayTime(
                Day.fromString(dayString), Time.fromString(timeString));
    }
    
    /** Thrown if dateTimeString is null.
        Thrown if dateTimeString contains an invalid day or does not use one
        of YYYY-MM-DDThh:mm, YYYY-MM-DD hh:mm, YYYYMMDDThhmm, YYYYMMDD hhmm,
        or YYYYMMDDhhmm format.
        <p>
        NumberFormatException extends IllegalArgumentException, so callers
        catching the latter will also catch these failures. */
    public static DayTime fromString(final String dateTimeString) {
        // Empty input is reported before parsing, so substring and split never receive it.
        if (dateTimeString == null) {
            throw new NullPointerException("null dateTimeString.");
        } else if (dateTimeString.length() == 0) {
            throw new NumberFormatException("empty dateTimeString.");
        }
        final DayTime dt;
        try {
            // Part-parsing failures arrive as NumberFormatException and are rethrown with a
            // StringUtil.getLogSafe form of the input in the message. A null result means the
            // layout itself was not recognised.
            dt = fromStringOrNullImpl(dateTimeString);
        } catch (final NumberFormatException e) {
            throw new NumberFormatException(
                    "Invalid dateTimeString (" +
                    StringUtil.getLogSafe(dateTimeString, 30) +
                    "): " + e.getMessage());
        }
        if (dt != null) { return dt; }
        // invalid format.
        throw new NumberFormatException(
                "Invalid dateTimeString (" +
                StringUtil.getLogSafe(dateTimeString, 30) +
                "): YYYY-MM-DDThh:mm, YYYY-MM-DD hh:mm, YYYYMMDDThhmm, " +
                "YYYYMMDD hhmm, or YYYYMMDDhhmm format expected.");
    }
    
    public static DayTime fromCalendar(final Calendar c) {
        return new DayTime(Day.fromCalendar(c), Time.fromCalendar(c));
    }
    
    static String toString(final Day day, final Time time) {
        // Joins the day and time texts with 'T', the same separator fromString splits on.
        return day.toString() + 'T' + time.toString();
    }
    
    /** E.g. 2000-01-01T13:50 */
    @Override
    public String toString() { return toString(day, time); }
    
    public String toNumericString() {
        // No separator is inserted. If the two parts are 8 and 4 characters, the result has the
        // 12-character shape taken by the quick case in fromStringOrNullImpl.
        return day.toNumericString() + time.toNumericString();
    }
    
    /** This method is reflexive, symmetric, transitive, and consistent as per
        Object.equals specification. */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof DayTime)) return false;
        final DayTime dt = (DayTime)o;
        // Uses the same two fields as hashCode, so objects that are equal here also hash alike.
        return day.equals(dt.day) && time.equals(dt.time);
    }
    
    @Override
    public int hashCode() {
        // Combines the day and time hashes with the usual 17/31 scheme.
        int hashCode = 17;
        hashCode = (31 * hashCode) + day.hashCode();
        hashCode = (31 * hashCode) + time.hashCode();
        return hashCode;
    }
    
    /** Natural ordering consistent with equals. */
    public int compareTo(final DayTime comparisonDayTime) {
        if (this == comparisonDayTime) return 0;
        // The day decides first, and the time only breaks ties between equal days, so
        // 2000-01-01T23:59 sorts before 2000-01-02T00:00.
        final int dayCompare = day.compareTo(comparisonDayTime.day);
        if (dayCompare != 0) return dayCompare;
        final int timeCompare = time.compareTo(comparisonDayTime.time);
        if (timeCompare != 0) return timeCompare;
        return 0;
    }
    
    public boolean before(final DayTime comparisonDayTime) {
        return this.compareTo(comparisonDayTime) < 0;
    }
    
    public boolean after(final DayTime comparisonDayTime) {
        return this.compareTo(comparisonDayTime) > 0;
    }
    
    public long minutesAfter(final DayTime comparisonDayTime) {
        // Positive when this is the later value. If the toBigMinute values are 2970 and 2950,
        // minutesAfter gives 20 and minutesBefore gives -20.
        return toBigMinute() - comparisonDayTime.toBigMinute();
    }
    
    public long minutesBefore(final DayTime comparisonDayTime) {
        return comparisonDayTime.toBigMinute() - toBigMinute();
    }
    
    //
    // Serialization
    //
    
    private static final class Ser implements Serializable {
        private static final long serialVersionUID = 1917786833452665029L;
        /**
         * Holds the five calendar fields in narrowed types instead of the Day and Time objects;
         * readResolve rebuilds the value from them.
         */
        private final short year;
        private final byte monthOfYear;
        private final byte dayOfMonth;
        private final byte hour;
        private final byte minute;
        
        Ser(final DayTime dayTime) {
            year = (short)dayTime.day.year();
            monthOfYear = (byte)dayTime.day.monthOfYear();
            dayOfMonth = (byte)dayTime.day.dayOfMonth();
            hour = (byte)dayTime.time.hour();
            minute = (byte)dayTime.time.minute();
        }
        
        /**
         * Any runtime failure while rebuilding, for example fields that do not form a valid day,
         * becomes an InvalidObjectException so the stream read fails with a checked error.
         */
        private Object readResolve() throws InvalidObjectException {
            try {
                return new DayTime(
                        Day.of(year, monthOfYear, dayOfMonth),
                        Time.of(hour, minute));
            } catch (final RuntimeException e) {
                throw new InvalidObjectException(e.getMessage());
            }
        }
    }
    
    /**
     * Serialization always writes the Ser proxy in place of this object's own fields.
     */
    private Object writeReplace() { return new Ser(this); }
    
    @SuppressWarnings({"unused", "static-method"})
    private void readObject(final ObjectInputStream s)
            throws InvalidObjectException {
        // A stream carrying DayTime's own form instead of the Ser proxy is refused, so every
        // instance read back goes through Ser.readResolve.
        throw new InvalidObjectException("Proxy required");
    }
}

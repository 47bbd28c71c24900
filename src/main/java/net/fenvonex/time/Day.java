package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Calendar;

/*
 * For holding a day (year, month and day of month) of the Gregorian calendar, timezone-agnostic.
 * Years from 1 to 9999 are supported, so the day always prints as YYYY-MM-DD.
 */
public final class Day implements Comparable<Day>, Serializable {

    private static final long serialVersionUID = 3316447718467722640L;

    private static final int MIN_YEAR = 1;
    private static final int MAX_YEAR = 9999;

    private final int year;
    // 1 = January, 2 = February, etc.
    private final int monthOfYear;
    private final int dayOfMonth;
    /**
     * Days since 1970-01-01 (negative before it). Steps, comparisons and the day of the week all
     * use it.
     */
    private final int bigDay;

    private Day(int year, int monthOfYear, int dayOfMonth, int bigDay) {
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        this.bigDay = bigDay;
    }

    //
    // Calendar arithmetic
    //

    private static boolean isLeapYear(int year) {
        return (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0);
    }

    private static int noDaysInMonth(int year, int monthOfYear) {
        if (monthOfYear == 2 && isLeapYear(year)) { return 29; }
        return minNoDaysInMonth(monthOfYear);
    }

    /**
     * The fewest days the month can have in any year, so February gives 28.
     */
    static int minNoDaysInMonth(int monthOfYear) {
        switch (monthOfYear) {
            case 2: return 28;
            case 4: case 6: case 9: case 11: return 30;
            case 1: case 3: case 5: case 7: case 8: case 10: case 12: return 31;
            default:
                throw new IllegalArgumentException("Invalid monthOfYear (" + monthOfYear
                    + ") - it cannot be less than 1 (January) or greater than 12 (December).");
        }
    }

    /**
     * Counts in 400-year cycles of 146097 days from a year that starts in March, so that the leap
     * day is the last day of its year. For example, 1970-01-01 gives 0 and 2000-03-01 gives 11017.
     */
    private static int toBigDay(int year, int monthOfYear, int dayOfMonth) {
        int y = monthOfYear <= 2 ? year - 1 : year;
        int era = Math.floorDiv(y, 400);  // y is -1 for January and February of year 0
        int yearOfEra = y - era * 400;
        int dayOfMarchYear = (153 * (monthOfYear + (monthOfYear > 2 ? -3 : 9)) + 2) / 5 + dayOfMonth - 1;
        int dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfMarchYear;
        return era * 146097 + dayOfEra - 719468;
    }

    private static final int MIN_BIG_DAY = toBigDay(MIN_YEAR, 1, 1);
    private static final int MAX_BIG_DAY = toBigDay(MAX_YEAR, 12, 31);
    // The package-private steps may go a year beyond the supported years, so that the period
    // after the last one (or before the first) can still be compared with and stepped back from.
    private static final int MIN_STEP_BIG_DAY = toBigDay(MIN_YEAR - 1, 1, 1);
    private static final int MAX_STEP_BIG_DAY = toBigDay(MAX_YEAR + 1, 12, 31);

    /**
     * The inverse of toBigDay(int, int, int). Throws if the result would be more than a year
     * outside the supported years; checked() rejects any day outside them.
     */
    private static Day ofBigDay(long bigDay) {
        if (bigDay < MIN_STEP_BIG_DAY || bigDay > MAX_STEP_BIG_DAY) {
            throw new IllegalArgumentException("The resulting day would be outside the supported "
                + "range (0001-01-01 to 9999-12-31).");
        }
        int z = (int) bigDay + 719468;
        int era = Math.floorDiv(z, 146097);
        int dayOfEra = z - era * 146097;
        int yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        int dayOfMarchYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
        int marchMonth = (5 * dayOfMarchYear + 2) / 153;
        int dayOfMonth = dayOfMarchYear - (153 * marchMonth + 2) / 5 + 1;
        int monthOfYear = marchMonth < 10 ? marchMonth + 3 : marchMonth - 9;
        int year = yearOfEra + era * 400 + (monthOfYear <= 2 ? 1 : 0);
        return new Day(year, monthOfYear, dayOfMonth, (int) bigDay);
    }

    //
    // Construction
    //

    private static String getInvalidMessageOrNull(int year, int monthOfYear, int dayOfMonth) {
        if (year < MIN_YEAR || year > MAX_YEAR) {
            return "Invalid year (" + year + ") - it cannot be less than " + MIN_YEAR
                + " or greater than " + MAX_YEAR + ".";
        }
        if (monthOfYear < 1 || monthOfYear > 12) {
            return "Invalid monthOfYear (" + monthOfYear + ") - it cannot be less than 1 "
                + "(January) or greater than 12 (December).";
        }
        int noDays = noDaysInMonth(year, monthOfYear);
        if (dayOfMonth < 1 || dayOfMonth > noDays) {
            return "Invalid dayOfMonth (" + dayOfMonth + ") - it cannot be less than 1 or greater "
                + "than " + noDays + " when the month is " + year + "-" + zeroPad(monthOfYear, 2) + ".";
        }
        return null;
    }

    /**
     * Thrown (IllegalArgumentException) if the arguments do not make a valid day in a year from 1
     * to 9999.
     */
    public static Day of(int year, int monthOfYearWithJanAs1, int dayOfMonth) {
        String invalidMessageOrNull = getInvalidMessageOrNull(year, monthOfYearWithJanAs1, dayOfMonth);
        if (invalidMessageOrNull != null) {
            throw new IllegalArgumentException(invalidMessageOrNull);
        }
        return new Day(year, monthOfYearWithJanAs1, dayOfMonth,
            toBigDay(year, monthOfYearWithJanAs1, dayOfMonth));
    }

    /**
     * As of, for a valid month and day, but a year beyond the supported years is allowed too. For
     * the package-private steps only.
     */
    static Day _of(int year, int monthOfYear, int dayOfMonth) {
        return ofBigDay(toBigDay(year, monthOfYear, dayOfMonth));
    }

    /**
     * Returns this day, or throws (IllegalArgumentException) if it is outside the years 1 to 9999,
     * which only the package-private steps can give.
     */
    Day checked() {
        if (bigDay < MIN_BIG_DAY || bigDay > MAX_BIG_DAY) {
            throw new IllegalArgumentException("The resulting day (" + this + ") would be outside "
                + "the supported range (0001-01-01 to 9999-12-31).");
        }
        return this;
    }

    /**
     * Returns -1 unless every char in [from, to) is an ASCII digit, so signs and spaces are
     * rejected.
     */
    private static int digitsOrMinus1(String s, int from, int to) {
        int value = 0;
        for (int i = from; i < to; ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') { return -1; }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    // Input String must be non-null and non-empty.
    // Returns null if argument not in the expected format.
    private static Day fromStringOrNullImpl(String dayString) {
        // "YYYY-MM-DD" (length 10) or "YYYYMMDD" (length 8). For example, "2020-02-29" and
        // "20200229" give the same day.
        int monthStart;
        int dayStart;
        if (dayString.length() == 10) {
            if (dayString.charAt(4) != '-' || dayString.charAt(7) != '-') { return null; }
            monthStart = 5;
            dayStart = 8;
        }
        else if (dayString.length() == 8) {
            monthStart = 4;
            dayStart = 6;
        }
        else { return null; }
        int year = digitsOrMinus1(dayString, 0, 4);
        int monthOfYear = digitsOrMinus1(dayString, monthStart, monthStart + 2);
        int dayOfMonth = digitsOrMinus1(dayString, dayStart, dayStart + 2);
        if (year < 0 || monthOfYear < 0 || dayOfMonth < 0) { return null; }
        return of(year, monthOfYear, dayOfMonth);
    }

    /**
     * Parses a Day from YYYY-MM-DD or YYYYMMDD.
     *
     * @throws NullPointerException if the argument is null
     * @throws NumberFormatException if the argument is an empty String, in neither format, or not
     *     a valid day (e.g. 2021-02-29).
     */
    public static Day fromString(String dayString) throws NumberFormatException {
        Check.notNullOrEmptyNumberFormat(dayString, "dayString");
        Day day;
        // of() throws IllegalArgumentException for days like "2021-02-29". That is rethrown as
        // NumberFormatException, which DayTime.fromString relies on.
        try { day = fromStringOrNullImpl(dayString); }
        catch (IllegalArgumentException e) {
            throw new NumberFormatException(
                "Invalid dayString (" + StringUtil.getLogSafe(dayString, 30) + "): " + e.getMessage());
        }
        if (day != null) { return day; }
        throw new NumberFormatException("Invalid dayString (" + StringUtil.getLogSafe(dayString, 30)
            + "): YYYY-MM-DD or YYYYMMDD format expected.");
    }

    /**
     * Takes the year, month and day of month that the calendar gives in its own timezone.
     */
    public static Day fromCalendar(Calendar calendar) {
        Check.notNull(calendar, "calendar");
        return of(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH));
    }

    //
    // States
    //

    public int year() { return year; }

    /**
     * @return January = 1, February = 2, etc.
     */
    public int monthOfYear() { return monthOfYear; }

    public int dayOfMonth() { return dayOfMonth; }

    public DayOfWeek dayOfWeek() {
        // 1970-01-01 (bigDay 0) was a Thursday, ISO index 4.
        int mod = (bigDay + 3) % 7;
        return DayOfWeek.fromIsoIndex((mod < 0 ? mod + 7 : mod) + 1);
    }

    /**
     * @return 1 for 1 January, up to 365 or 366 for 31 December.
     */
    public int dayOfYear() { return bigDay - toBigDay(year, 1, 1) + 1; }

    /**
     * Days since 1970-01-01.
     */
    long toBigDay() { return bigDay; }

    /**
     * Pads with leading zeros to width, e.g. zeroPad(7, 2) gives "07". Longer values stay whole.
     */
    static String zeroPad(int value, int width) {
        String unpadded = Integer.toString(value);
        StringBuilder sb = new StringBuilder(width);
        for (int i = unpadded.length(); i < width; ++i) { sb.append('0'); }
        return sb.append(unpadded).toString();
    }

    /**
     * @return A String in the format YYYYMMDD.
     */
    public String toNumericString() {
        return zeroPad(year, 4) + zeroPad(monthOfYear, 2) + zeroPad(dayOfMonth, 2);
    }

    /**
     * @return A String in the format YYYY-MM-DD.
     */
    @Override public String toString() {
        return zeroPad(year, 4) + "-" + zeroPad(monthOfYear, 2) + "-" + zeroPad(dayOfMonth, 2);
    }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Day)) { return false; }
        return bigDay == ((Day) o).bigDay;
    }

    @Override public int hashCode() { return bigDay; }

    @Override public int compareTo(Day comparisonDay) {
        return Integer.compare(bigDay, comparisonDay.bigDay);
    }

    public boolean before(Day comparisonDay) { return bigDay < comparisonDay.bigDay; }

    public boolean after(Day comparisonDay) { return bigDay > comparisonDay.bigDay; }

    /**
     * Negative if this is before comparisonDay. For example, 2020-03-01 daysAfter 2020-02-28
     * gives 2.
     */
    public int daysAfter(Day comparisonDay) { return bigDay - comparisonDay.bigDay; }

    //
    // Steps. The public ones throw IllegalArgumentException if the result would be outside the
    // years 1 to 9999; the package-private ones (underscored) may give a day a year beyond them.
    //

    Day _next() { return ofBigDay(bigDay + 1L); }

    Day _previous() { return ofBigDay(bigDay - 1L); }

    Day _plusWeeks(int noWeeks) { return ofBigDay(bigDay + 7L * noWeeks); }

    /**
     * 29 February becomes 28 February in a year that is not a leap year.
     */
    Day _plusYears(int noYears) {
        long newYear = (long) year + noYears;
        if (newYear < MIN_YEAR - 1 || newYear > MAX_YEAR + 1) {
            throw new IllegalArgumentException("The resulting year (" + newYear + ") would be outside "
                + "the supported range (" + MIN_YEAR + " to " + MAX_YEAR + ").");
        }
        int y = (int) newYear;
        return _of(y, monthOfYear, Math.min(dayOfMonth, noDaysInMonth(y, monthOfYear)));
    }

    public Day next() { return _next().checked(); }

    public Day previous() { return _previous().checked(); }

    public Day plusDays(int noDays) { return ofBigDay(bigDay + (long) noDays).checked(); }

    public Day minusDays(int noDays) { return ofBigDay(bigDay - (long) noDays).checked(); }

    public Day plusWeeks(int noWeeks) { return _plusWeeks(noWeeks).checked(); }

    public Day plusYears(int noYears) { return _plusYears(noYears).checked(); }

    /**
     * The latest day on or before this one that falls on firstDayOfWeek.
     */
    Day _firstOfWeek(DayOfWeek firstDayOfWeek) {
        int daysIn = dayOfWeek().isoIndex() - firstDayOfWeek.isoIndex();
        return ofBigDay(bigDay - (daysIn < 0 ? daysIn + 7 : daysIn));
    }

    /**
     * The latest day on or before this one that falls on startOfYear.
     */
    Day _firstOfYear(StartOfYear startOfYear) {
        Day first = _of(year, startOfYear.monthOfYear(), startOfYear.dayOfMonth());
        if (first.after(this)) {
            first = _of(year - 1, startOfYear.monthOfYear(), startOfYear.dayOfMonth());
        }
        return first;
    }

    /**
     * The 7-day range that starts on firstDayOfWeek and contains this day.
     */
    public DayRange fullWeek(DayOfWeek firstDayOfWeek) {
        Check.notNull(firstDayOfWeek, "firstDayOfWeek");
        Day first = _firstOfWeek(firstDayOfWeek);
        return new DayRange(first, first.plusDays(6));
    }

    /**
     * The year (365 or 366 days) that starts on startOfYear and contains this day.
     */
    public DayRange fullYear(StartOfYear startOfYear) {
        Check.notNull(startOfYear);
        Day first = _firstOfYear(startOfYear);
        return new DayRange(first, first._plusYears(1).previous());
    }

    /**
     * The month that starts on startOfMonth and contains this day.
     */
    public DayRange fullMonth(StartOfMonth startOfMonth) {
        Check.notNull(startOfMonth);
        DayRange.RangesStrategy strategy = MonthlyDayRanges.getRangesStrategy(startOfMonth);
        Day first = strategy._firstOfPeriod(this);
        return new DayRange(first, strategy._plusPeriod(first).previous());
    }

    /**
     * Thrown if last is null or before this day.
     */
    public DayRange to(Day last) { return new DayRange(this, last); }

    //
    // Serialization
    //

    private static final class Ser implements Serializable {
        private static final long serialVersionUID = -2650386931402361498L;
        private final short year;
        private final byte monthOfYear;
        private final byte dayOfMonth;

        Ser(Day day) {
            year = (short) day.year;
            monthOfYear = (byte) day.monthOfYear;
            dayOfMonth = (byte) day.dayOfMonth;
        }

        private Object readResolve() throws InvalidObjectException {
            String invalidMessageOrNull = getInvalidMessageOrNull(year, monthOfYear, dayOfMonth);
            if (invalidMessageOrNull != null) {
                throw new InvalidObjectException(invalidMessageOrNull);
            }
            return of(year, monthOfYear, dayOfMonth);
        }
    }

    private Object writeReplace() { return new Ser(this); }

    @SuppressWarnings({"unused", "static-method"})
    private void readObject(ObjectInputStream s) throws InvalidObjectException {
        throw new InvalidObjectException("Proxy required");
    }

}

/*
 * Holds a start day of year as a month (1 for January) and a day of month, accepting only pairs
 * that exist in every year. getInvalidMessageOrNull holds the one set of range rules; the
 * constructor and readObject both apply it, so objects built directly and objects read from a
 * stream are limited alike. fromString checks the --MM-DD shape in fromStringOrNullImpl, which
 * returns null on a bad shape or bad digits. A range error from the constructor is rethrown as
 * NumberFormatException, so callers see one exception type. toString writes the same --MM-DD form,
 * so its output parses back to an equal value.
 */
package net.fenvonex.time;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/*
 * For holding the start day of a year.  This is basically the same as xs:gMonthDay,
 * but minus the trailing "Z" for timezone.
 */
public final class StartOfYear implements Comparable<StartOfYear>, Serializable {

    private static final long serialVersionUID = 6150076642540334420L;

    // 1 = January, 2 = February, etc.
    private final byte monthOfYear;
    private final byte dayOfMonth;

    /**
     * Returns null when the pair is valid, otherwise the message for the first rule broken. The
     * month is checked first, so Day.minNoDaysInMonth is only reached with a month from 1 to 12.
     */
    private static String getInvalidMessageOrNull(int monthOfYear, int dayOfMonth) {
        if (monthOfYear < 1 || monthOfYear > 12) {
            return "Invalid monthOfYear (" + monthOfYear + ") - it cannot be less than 1 "
                + "(January) or greater than 12 (December).";
        }
        if (dayOfMonth < 1) {
            return "Invalid dayOfMonth (" + dayOfMonth + ") - it cannot be less than 1.";
        }

        // Day 29 of month 2 is rejected here even though leap years have it, so only dates present
        // in every year are accepted.
        if (monthOfYear == 2 && dayOfMonth > 28) {
            return "Invalid dayOfMonth (" + dayOfMonth + ") - when the month is February "
                + "(2), the day cannot be greater than 28.";
        }
        int noDaysInMonth = Day.minNoDaysInMonth(monthOfYear);
        if (dayOfMonth > noDaysInMonth) {
            return "Invalid dayOfMonth (" + dayOfMonth + ") - it cannot be greater than "
                + noDaysInMonth + " when the month is " + monthOfYear + ".";
        }

        return null;
    }

    /**
     * Values are validated before the byte casts, so the casts never truncate.
     */
    public StartOfYear(int monthOfYearWithJanAs1, int dayOfMonth) {
        String invalidMessageOrNull = getInvalidMessageOrNull(monthOfYearWithJanAs1, dayOfMonth);
        if (invalidMessageOrNull != null) {
            throw new IllegalArgumentException(invalidMessageOrNull);
        }
        this.monthOfYear = (byte) monthOfYearWithJanAs1;
        this.dayOfMonth = (byte) dayOfMonth;
    }

    public static StartOfYear of(int monthOfYearWithJanAs1, int dayOfMonth) {
        return new StartOfYear(monthOfYearWithJanAs1, dayOfMonth);
    }

    /**
     * @return January = 1, February = 2, etc.
     */
    public int monthOfYear() { return monthOfYear; }

    public int dayOfMonth() { return dayOfMonth; }

    // Implementation - Input String must be non-null and non-empty.
    // Returns null if argument not in the expected format.
    private static StartOfYear fromStringOrNullImpl(String startOfYearString) {
        // Expects exactly --MM-DD. For "--03-15", characters 0, 1 and 4 are dashes, substring(2,
        // 4) is "03" and substring(5) is "15", giving of(3, 15).
        if (startOfYearString.length() != 7) { return null; }
        if (startOfYearString.charAt(0) != '-') { return null; }
        if (startOfYearString.charAt(1) != '-') { return null; }
        if (startOfYearString.charAt(4) != '-') { return null; }
        try {
            // NumberFormatException extends IllegalArgumentException and is caught here first, so
            // bad digits yield null and the generic format message. A range error from of, such as
            // "--02-30", still reaches the caller.
            return of(
                Integer.parseInt(startOfYearString.substring(2, 4)),
                Integer.parseInt(startOfYearString.substring(5)));
        }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * Parses a StartOfYear from the String based on the format (--MM-DD) used by XML Schema's
     * gMonthDay.
     *
     * @throws NullPointerException if the argument is null
     * @throws NumberFormatException if the argument is an empty String or other parsing problems
     *     (e.g. invalid numbers).
     */
    public static StartOfYear fromString(String startOfYearString) throws NumberFormatException {
        Check.notNullOrEmptyNumberFormat(startOfYearString, "startOfYearString");

        StartOfYear startOfYear = null;
        try { startOfYear = fromStringOrNullImpl(startOfYearString); }
        catch (IllegalArgumentException e) {
            // The input is echoed through StringUtil.getLogSafe with a limit of 30.
            throw new NumberFormatException(
                "Invalid startOfYearString (" + StringUtil.getLogSafe(startOfYearString, 30)
                    + "): " + e.getMessage());
        }
        if (startOfYear != null) { return startOfYear; }
        throw new NumberFormatException(
            "Invalid startOfYearString (" + StringUtil.getLogSafe(startOfYearString, 30)
            + "): --MM-DD format is expected - the format used by XML "
            + "Schema's gMonthDay type (based on ISO 8601).");
    }

    /**
     * @return The format used by XML Schema gMonthDay (--MM-DD), without a trailing timezone.
     */
    @Override public String toString() {
        // Both parts are padded to two digits, so month 3 and day 5 give "--03-05".
        return "--" + Day.zeroPad(monthOfYear, 2) + "-" + Day.zeroPad(dayOfMonth, 2);
    }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof StartOfYear)) { return false; }
        StartOfYear castedObj = (StartOfYear) o;
        return this.monthOfYear == castedObj.monthOfYear
            && this.dayOfMonth == castedObj.dayOfMonth;
    }

    /**
     * Uses the same two fields as equals, so equal objects share a hash code.
     */
    @Override public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + monthOfYear;
        hashCode = 31 * hashCode + dayOfMonth;
        return hashCode;
    }

    /**
     * Orders by month and then by day. For (3, 1) against (2, 28) the result is 1. Both fields are
     * small, so the subtraction cannot overflow.
     */
    @Override public int compareTo(StartOfYear comparisonStartOfYear) {
        if (monthOfYear != comparisonStartOfYear.monthOfYear) {
            return monthOfYear - comparisonStartOfYear.monthOfYear;
        }
        return dayOfMonth - comparisonStartOfYear.dayOfMonth;
    }

    /**
     * Field values from a stream bypass the constructor, so the same rules are applied again and a
     * failure becomes InvalidObjectException.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        String invalidMessageOrNull = getInvalidMessageOrNull(monthOfYear, dayOfMonth);
        if (invalidMessageOrNull != null) {
            throw new InvalidObjectException(invalidMessageOrNull);
        }
    }

}

package net.fenvonex.time;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/*
 * For holding the start day of a month.  This is basically the same as xs:gDay, but minus the trailing
 * "Z" for timezone.
 */
public final class StartOfMonth implements Comparable<StartOfMonth>, Serializable {

    /**
     * Validated again in readObject, because deserialization bypasses the constructor check.
     */
    private static final long serialVersionUID = 7296699016670644346L;

    private final byte dayOfMonth;

    private static final String invalidMessage(int dayOfMonth) {
        return "Invalid dayOfMonth (" + dayOfMonth + ") - it cannot be less than 1 "
            + "or greater than 28 (to ensure it can work for all months of all years).";
    }

    /**
     * The day is capped at 28 so that it exists in every month, February included. Values 1 to 28
     * fit in a byte.
     */
    public StartOfMonth(int dayOfMonth) {
        if (dayOfMonth < 1 || dayOfMonth > 28) {
            throw new IllegalArgumentException(invalidMessage(dayOfMonth));
        }
        this.dayOfMonth = (byte) dayOfMonth;
    }

    public static StartOfMonth of(int dayOfMonth) {
        return new StartOfMonth(dayOfMonth);
    }

    public int dayOfMonth() { return dayOfMonth; }

    // Implementation - Input String must be non-null and non-empty.
    // Returns null if argument not in the expected format.
    private static StartOfMonth fromStringOrNullImpl(String startOfMonthString) {
        // Exactly "---DD": three dashes, then two characters parsed as the day. For example,
        // "---05" gives 5.
        if (startOfMonthString.length() != 5) { return null; }
        for (int i = 0; i < 3; ++i) { if (startOfMonthString.charAt(i) != '-') { return null; } }
        try { return of(Integer.parseInt(startOfMonthString.substring(3))); }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * Parses a StartOfMonth from the String based on the format (---DD) used by XML Schema's gDay.
     *
     * @throws NullPointerException if the argument is null
     * @throws NumberFormatException if the argument is an empty String or other parsing problems
     *     (e.g. invalid numbers).
     */
    public static StartOfMonth fromString(String startOfMonthString) throws NumberFormatException {
        Check.notNullOrEmptyNumberFormat(startOfMonthString, "startOfMonthString");
        StartOfMonth startOfMonth = null;
        // of() throws IllegalArgumentException for an out-of-range day such as "---31". That is
        // rethrown as NumberFormatException so callers see one exception type.
        try { startOfMonth = fromStringOrNullImpl(startOfMonthString); }
        catch (IllegalArgumentException e) {
            throw new NumberFormatException(
                "Invalid startOfMonthString (" + StringUtil.getLogSafe(startOfMonthString, 30)
                    + "): " + e.getMessage());
        }
        if (startOfMonth != null) { return startOfMonth; }
        throw new NumberFormatException(
            "Invalid startOfMonthString (" + StringUtil.getLogSafe(startOfMonthString, 30)
            + "): ---DD format is expected - the format used by XML "
            + "Schema's gDay type (based on ISO 8601).");
    }

    /**
     * @return The format used by XML Schema gDay (---DD), without a trailing timezone.
     */
    @Override public String toString() { return "---" + Day.zeroPad(dayOfMonth, 2); }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof StartOfMonth)) { return false; }
        StartOfMonth castedObj = (StartOfMonth) o;
        return this.dayOfMonth == castedObj.dayOfMonth;
    }

    @Override public int hashCode() {
        int hashCode = 17;
        // For example, day 5 hashes to 17*31+5 = 532.
        hashCode = 31 * hashCode + dayOfMonth;
        return hashCode;
    }

    @Override public int compareTo(StartOfMonth comparisonStartOfMonth) {
        // Both days are in 1 to 28, so the subtraction cannot overflow.
        return this.dayOfMonth - comparisonStartOfMonth.dayOfMonth;
    }

    /**
     * Stream bytes never pass through the constructor, so the 1 to 28 range is checked again here.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        if (dayOfMonth < 1 || dayOfMonth > 28) {
            throw new InvalidObjectException(invalidMessage(dayOfMonth));
        }
    }

}

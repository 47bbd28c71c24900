package net.fenvonex.time;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * For holding a range of one or more days, from first to last, both inclusive.
 */
public final class DayRange implements Serializable {

    private static final long serialVersionUID = -3906372186449338426L;

    /**
     * Validated again in readObject, because deserialization bypasses the constructor check.
     */
    private final Day first;
    private final Day last;

    private static String getInvalidMessageOrNull(Day first, Day last) {
        if (first == null) { return "first cannot be null."; }
        if (last == null) { return "last cannot be null."; }
        if (last.before(first)) {
            return "Invalid DayRange - last (" + last + ") cannot be before first (" + first + ").";
        }
        return null;
    }

    /**
     * Thrown (NullPointerException) if first or last is null, and (IllegalArgumentException) if
     * last is before first or either is outside the years 1 to 9999 (which only Day's
     * package-private steps can give). first and last may be the same day.
     */
    public DayRange(Day first, Day last) {
        Check.notNull(first, "first");
        Check.notNull(last, "last");
        first.checked();
        last.checked();
        String invalidMessageOrNull = getInvalidMessageOrNull(first, last);
        if (invalidMessageOrNull != null) {
            throw new IllegalArgumentException(invalidMessageOrNull);
        }
        this.first = first;
        this.last = last;
    }

    public Day first() { return first; }

    public Day last() { return last; }

    /**
     * For example, 2020-02-01 to 2020-02-29 gives 29.
     */
    public int dayCount() { return last.daysAfter(first) + 1; }

    /**
     * @return The index of day within this range (0 for first), or -1 if it is outside.
     */
    public int indexOf(Day day) {
        Check.notNull(day, "day");
        if (day.before(first) || day.after(last)) { return -1; }
        return day.daysAfter(first);
    }

    /**
     * Whether every day of dayRange is in this range.
     */
    public boolean contains(DayRange dayRange) {
        Check.notNull(dayRange, "dayRange");
        return !dayRange.first.before(first) && !dayRange.last.after(last);
    }

    /**
     * @return The days in both ranges, or null if they have none in common.
     */
    public DayRange intersectionOrNull(DayRange dayRange) {
        Check.notNull(dayRange, "dayRange");
        Day newFirst = first.after(dayRange.first) ? first : dayRange.first;
        Day newLast = last.before(dayRange.last) ? last : dayRange.last;
        if (newLast.before(newFirst)) { return null; }
        if (newFirst.equals(first) && newLast.equals(last)) { return this; }
        return new DayRange(newFirst, newLast);
    }

    //
    // Splitting into periods
    //

    /**
     * The full periods of strategy within this range, as one set from the first period start on or
     * after first to the last period end on or before last. Empty if no whole period fits.
     */
    MaybeEmptyDayRanges fullPeriodsWithin(RangesStrategy strategy) {
        Day start = strategy._firstOfPeriod(first);
        if (start.before(first)) { start = strategy._plusPeriod(start); }
        Day lastStart = strategy._firstOfPeriod(last);
        Day end = strategy._plusPeriod(lastStart).equals(last._next()) ? last : lastStart._previous();
        if (end.before(start)) { return MaybeEmptyDayRanges.getEmpty(); }
        return strategy.newSet(new TrustedDayRange(new DayRange(start, end)));
    }

    /**
     * Splits this range at every period start, so the first and last ranges may be partial.
     * DayRanges.of turns the result into a regular set when every range is a full period.
     */
    private DayRanges fullOrPartialPeriodsWithin(RangesStrategy strategy) {
        List<DayRange> ranges = new ArrayList<DayRange>();
        Day start = first;
        while (true) {
            Day nextStart = strategy._plusPeriod(strategy._firstOfPeriod(start));
            if (nextStart.after(last)) {
                ranges.add(new DayRange(start, last));
                return ExplicitDayRanges.ofImpl(ranges);
            }
            ranges.add(new DayRange(start, nextStart.previous()));
            start = nextStart;
        }
    }

    /**
     * The weeks starting on firstDayOfWeek that lie wholly within this range.
     */
    public MaybeEmptyDayRanges fullWeeksWithin(DayOfWeek firstDayOfWeek) {
        Check.notNull(firstDayOfWeek, "firstDayOfWeek");
        return fullPeriodsWithin(WeeklyDayRanges.getRangesStrategy(firstDayOfWeek));
    }

    /**
     * This range split into weeks starting on firstDayOfWeek; the first and last may be partial.
     */
    public DayRanges fullOrPartialWeeksWithin(DayOfWeek firstDayOfWeek) {
        Check.notNull(firstDayOfWeek, "firstDayOfWeek");
        return fullOrPartialPeriodsWithin(WeeklyDayRanges.getRangesStrategy(firstDayOfWeek));
    }

    /**
     * The years starting on startOfYear that lie wholly within this range.
     */
    public MaybeEmptyDayRanges fullYearsWithin(StartOfYear startOfYear) {
        Check.notNull(startOfYear);
        return fullPeriodsWithin(YearlyDayRanges.getRangesStrategy(startOfYear));
    }

    /**
     * This range split into years starting on startOfYear; the first and last may be partial.
     */
    public DayRanges fullOrPartialYearsWithin(StartOfYear startOfYear) {
        Check.notNull(startOfYear);
        return fullOrPartialPeriodsWithin(YearlyDayRanges.getRangesStrategy(startOfYear));
    }

    /**
     * The months starting on startOfMonth that lie wholly within this range.
     */
    public MaybeEmptyDayRanges fullMonthsWithin(StartOfMonth startOfMonth) {
        Check.notNull(startOfMonth);
        return fullPeriodsWithin(MonthlyDayRanges.getRangesStrategy(startOfMonth));
    }

    /**
     * This range split into months starting on startOfMonth; the first and last may be partial.
     */
    public DayRanges fullOrPartialMonthsWithin(StartOfMonth startOfMonth) {
        Check.notNull(startOfMonth);
        return fullOrPartialPeriodsWithin(MonthlyDayRanges.getRangesStrategy(startOfMonth));
    }

    /**
     * The calendar months (1st to last day) that lie wholly within this range.
     */
    public MaybeEmptyDayRanges fullCalendarMonthsWithin() {
        return fullMonthsWithin(StartOfMonth.of(1));
    }

    /**
     * Thrown (IndexOutOfBoundsException) if index is less than 0 or not less than dayCount().
     */
    Day dayAt(int index) {
        if (index < 0 || index >= dayCount()) {
            throw new IndexOutOfBoundsException("Invalid index (" + index + ") - it cannot be less "
                + "than 0 or greater than or equal to dayCount() (" + dayCount() + ").");
        }
        return first.plusDays(index);
    }

    DayRanges toDailyDayRanges() { return new DailyDayRanges(this); }

    //
    // Object methods
    //

    /**
     * @return E.g. "2020-01-01 to 2020-01-31".
     */
    @Override public String toString() { return first + " to " + last; }

    @Override public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof DayRange)) { return false; }
        DayRange castedObj = (DayRange) o;
        return first.equals(castedObj.first) && last.equals(castedObj.last);
    }

    @Override public int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + first.hashCode();
        hashCode = 31 * hashCode + last.hashCode();
        return hashCode;
    }

    /**
     * Stream data never passes through the constructor, so the nulls and order are checked again
     * here.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        String invalidMessageOrNull = getInvalidMessageOrNull(first, last);
        if (invalidMessageOrNull != null) {
            throw new InvalidObjectException(invalidMessageOrNull);
        }
    }

    //
    // Nested types
    //

    /**
     * How a kind of regular DayRanges (daily, weekly, monthly, yearly) divides days into periods.
     */
    interface RangesStrategy {
        /** The start of the period that contains day. */
        Day _firstOfPeriod(Day day);

        /** The start of the period after the one that starts on day. */
        Day _plusPeriod(Day day);

        /** The full periods within dayRange. */
        MaybeEmptyDayRanges newSetWithChecking(DayRange dayRange);

        /** A set for a range already known to be whole periods. */
        DayRanges newSet(TrustedDayRange trustedDayRange);

        /** Whether dayRange is exactly one period. */
        default boolean fits(DayRange dayRange) {
            Day start = dayRange.first();
            return _firstOfPeriod(start).equals(start)
                && _plusPeriod(start).equals(dayRange.last()._next());
        }
    }

    /**
     * A DayRange that is known to start and end on period boundaries. Only DayRange makes them.
     */
    static final class TrustedDayRange {
        final DayRange dayRange;

        private TrustedDayRange(DayRange dayRange) { this.dayRange = dayRange; }
    }

}

/*
 * Represents consecutive one-year ranges that exactly cover fullRange, each starting on the month
 * and day of fullRange's first day. count is transient and is derived from the year numbers of the
 * first day and of the day after the last. The overrides find the i-th year as the first day plus
 * i years, and locate a day or range by the year difference of its year's start from the first
 * day. getRangesStrategy supplies year-based stepping from a given StartOfYear for splitting a
 * DayRange. readResolve recomputes count and checks that the years fit exactly.
 */
package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.Serializable;

/*
 * For full years (meaning that they must all be either 365 or 366 days since they must have same start day
 * of year).
 */
final class YearlyDayRanges extends RegularDayRanges implements Serializable {

    private static final long serialVersionUID = -5444580429330330166L;

    private final DayRange fullRange;

    private final transient int count;

    /**
     * If the first day is in year Y and the day after the last is the same month and day in year
     * Y+3, the count is 3. Alignment is not checked here; readResolve does that.
     */
    private YearlyDayRanges(DayRange fullRange) {
        int noYears = fullRange.last()._next().year() - fullRange.first().year();
        this.fullRange = fullRange;
        this.count = noYears;
    }

    private YearlyDayRanges(CreateSpec createSpec) {
        this.fullRange = createSpec.fullRange;
        this.count = createSpec.count;
    }

    @Override public final DayRange fullRange() { return fullRange; }
    @Override final Day firstDay() { return fullRange.first(); }
    @Override final Day lastDay() { return fullRange.last(); }

    @Override final int countImpl() { return count; }

    @Override Day firstInRange(int index) { return fullRange.first().plusYears(index); }

    /**
     * The last day of a yearly range is one day before the same start date a year later.
     */
    @Override Day lastInRange(Day firstInRange) {
        return firstInRange._plusYears(1).previous();
    }

    @Override DayRanges create(CreateSpec createSpec) { return new YearlyDayRanges(createSpec); }

    private StartOfYear getStartOfYear() {
        Day first = fullRange.first();
        return StartOfYear.of(first.monthOfYear(), first.dayOfMonth());
    }

    /**
     * The range must lie inside fullRange, start on the same month and day, and end the day before
     * the next start. Its index is then the difference in year numbers.
     */
    @Override int indexOfImpl(DayRange dayRange) {
        if (dayRange.first().before(fullRange.first()) || dayRange.last().after(fullRange.last())) {
            return -1;
        }
        if (dayRange.first().dayOfMonth() != fullRange.first().dayOfMonth()
            || dayRange.first().monthOfYear() != fullRange.first().monthOfYear()) { return -1; }
        if (!this.lastInRange(dayRange.first()).equals(dayRange.last())) { return -1; }
        return dayRange.first().year() - fullRange.first().year();
    }

    /**
     * A day maps to the start of its own year period, which can fall in the previous calendar
     * year. With an October start, a January day belongs to the period that began the October
     * before, and that year is used.
     */
    @Override int indexOfImpl(Day day) {
        if (day.before(fullRange.first())
            || day.after(fullRange.last())) { return -1; }
        Day first = day._firstOfYear(getStartOfYear());
        return first.year() - fullRange.first().year();
    }

    /**
     * Clips the range to fullRange and splits what is left into full years that start on the same
     * month and day. A range with no overlap gives the empty set.
     */
    @Override MaybeEmptyDayRanges subRangesWithinImpl(DayRange range) {
        DayRange intersectionOrNull = fullRange.intersectionOrNull(range);
        if (intersectionOrNull == null) { return getEmpty(); }
        return intersectionOrNull.fullYearsWithin(this.getStartOfYear());
    }

    @Override String getTypeStringOrNull() { return "yearly"; }

    static DayRange.RangesStrategy getRangesStrategy(final StartOfYear startOfYear) {
        return new DayRange.RangesStrategy() {
            @Override public Day _firstOfPeriod(Day day) {
                return day._firstOfYear(startOfYear);
            }

            @Override public Day _plusPeriod(Day day) { return day._plusYears(1); }

            @Override public MaybeEmptyDayRanges newSetWithChecking(DayRange dayRange) {
                return dayRange.fullYearsWithin(startOfYear);
            }

            @Override public DayRanges newSet(DayRange.TrustedDayRange trustedDayRange) {
                return new YearlyDayRanges(trustedDayRange.dayRange);
            }
        };
    }

    /**
     * Recomputes count from fullRange, then requires at least one year and that stepping count
     * years from the first day lands on the day after the last. Any runtime failure becomes
     * InvalidObjectException.
     */
    private Object readResolve() throws InvalidObjectException {
        try {
            YearlyDayRanges copy = new YearlyDayRanges(fullRange);
            if (copy.count < 1
                || !copy.fullRange.first()._plusYears(copy.count).equals(copy.fullRange.last()._next())) {
                throw new IllegalArgumentException("Invalid YearlyDayRanges in stream.");
            }
            return copy;
        } catch (RuntimeException e) {
            // A corrupt stream is reported as such, whatever the check that rejected it.
            throw new InvalidObjectException(e.getMessage());
        }
    }

}

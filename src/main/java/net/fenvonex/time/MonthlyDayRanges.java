package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.Serializable;

/*
 * For full months (all must start on the same day of the month, from 1 to 28, and end the day
 * before that day of the next month).
 */
final class MonthlyDayRanges extends RegularDayRanges implements Serializable {

    private static final long serialVersionUID = 4457021263516213470L;

    private final DayRange fullRange;

    /**
     * Not serialized. readResolve rebuilds it from fullRange.
     */
    private final transient int count;

    /**
     * count is the month difference between first and the day after last. For example,
     * 2020-01-15..2020-04-14 gives 3. Alignment is not checked here, only in readResolve.
     */
    private MonthlyDayRanges(DayRange fullRange) {
        this.fullRange = fullRange;
        this.count = monthsAfter(fullRange.last()._next(), fullRange.first());
    }

    private MonthlyDayRanges(CreateSpec createSpec) {
        this.fullRange = createSpec.fullRange;
        this.count = createSpec.count;
    }

    /**
     * Whole months from one day to the other, ignoring the day of the month.
     */
    private static int monthsAfter(Day day, Day comparisonDay) {
        return (day.year() - comparisonDay.year()) * 12 + day.monthOfYear() - comparisonDay.monthOfYear();
    }

    /**
     * Only used with a day of the month up to 28, which exists in every month.
     */
    private static Day plusMonths(Day day, int noMonths) {
        int monthIndex = day.year() * 12 + day.monthOfYear() - 1 + noMonths;
        return Day._of(monthIndex / 12, monthIndex % 12 + 1, day.dayOfMonth());
    }

    @Override public final DayRange fullRange() { return fullRange; }
    @Override final Day firstDay() { return fullRange.first(); }
    @Override final Day lastDay() { return fullRange.last(); }

    @Override final int countImpl() { return count; }

    @Override Day firstInRange(int index) { return plusMonths(fullRange.first(), index); }

    @Override Day lastInRange(Day firstInRange) { return plusMonths(firstInRange, 1).previous(); }

    @Override DayRanges create(CreateSpec createSpec) { return new MonthlyDayRanges(createSpec); }

    private StartOfMonth getStartOfMonth() { return StartOfMonth.of(fullRange.first().dayOfMonth()); }

    @Override int indexOfImpl(DayRange dayRange) {
        if (dayRange.first().before(fullRange.first()) || dayRange.last().after(fullRange.last())) {
            return -1;
        }
        // A match must start on the same day of the month as the full range and end the day before
        // that day of the next month. The index is then the month difference.
        if (dayRange.first().dayOfMonth() != fullRange.first().dayOfMonth()) { return -1; }
        if (!lastInRange(dayRange.first()).equals(dayRange.last())) { return -1; }
        return monthsAfter(dayRange.first(), fullRange.first());
    }

    @Override int indexOfImpl(Day day) {
        if (day.before(fullRange.first())
            || day.after(fullRange.last())) { return -1; }
        // Moves back to the month start at or before day.
        Day first = getRangesStrategy(getStartOfMonth())._firstOfPeriod(day);
        return monthsAfter(first, fullRange.first());
    }

    @Override MaybeEmptyDayRanges subRangesWithinImpl(DayRange range) {
        DayRange intersectionOrNull = fullRange.intersectionOrNull(range);
        if (intersectionOrNull == null) { return getEmpty(); }
        return getRangesStrategy(getStartOfMonth()).newSetWithChecking(intersectionOrNull);
    }

    @Override String getTypeStringOrNull() { return "monthly"; }

    // Strategy for splitting a DayRange into full months starting on startOfMonth.
    static DayRange.RangesStrategy getRangesStrategy(final StartOfMonth startOfMonth) {
        return new DayRange.RangesStrategy() {
            @Override public Day _firstOfPeriod(Day day) {
                Day first = Day.of(day.year(), day.monthOfYear(), startOfMonth.dayOfMonth());
                return first.after(day) ? plusMonths(first, -1) : first;
            }

            @Override public Day _plusPeriod(Day day) { return plusMonths(day, 1); }

            @Override public MaybeEmptyDayRanges newSetWithChecking(DayRange dayRange) {
                return dayRange.fullPeriodsWithin(this);
            }

            @Override public DayRanges newSet(DayRange.TrustedDayRange trustedDayRange) {
                return new MonthlyDayRanges(trustedDayRange.dayRange);
            }
        };
    }

    /**
     * count is transient, so a copy is rebuilt. The copy requires a start day of the month up to
     * 28, at least one month, and count months after the first day must land exactly on the day
     * after the last.
     */
    private Object readResolve() throws InvalidObjectException {
        if (fullRange == null || fullRange.first().dayOfMonth() > 28) {
            throw new InvalidObjectException("Invalid MonthlyDayRanges in stream.");
        }
        MonthlyDayRanges copy = new MonthlyDayRanges(fullRange);
        if (copy.count < 1
            || !plusMonths(copy.fullRange.first(), copy.count).equals(copy.fullRange.last()._next())) {
            throw new InvalidObjectException("Invalid MonthlyDayRanges in stream.");
        }
        return copy;
    }

}

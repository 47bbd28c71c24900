/*
 * Represents consecutive seven-day ranges that exactly cover fullRange, each starting on the same
 * weekday as fullRange's first day. count is the number of weeks; it is transient and recomputed
 * from fullRange after deserialization. The overrides find the i-th week as the first day plus i
 * weeks, and locate a day or a range from its day offset in fullRange divided by 7.
 * getRangesStrategy supplies the week-based stepping and construction used to split a DayRange
 * into such weeks.
 */
package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.Serializable;

/*
 * For full weeks (all must be 7-days, which implies same start day of week).
 */
final class WeeklyDayRanges extends RegularDayRanges implements Serializable {

    private static final long serialVersionUID = -8825090274136509590L;

    private final DayRange fullRange;

    /**
     * Not serialized; readResolve rebuilds it through the checking constructor.
     */
    private final transient int count;

    /**
     * A 21-day range gives 3 weeks, while a 20-day range throws.
     */
    private WeeklyDayRanges(DayRange fullRange) {
        int noDays = fullRange.dayCount();
        if (noDays % 7 != 0) {
            throw new IllegalStateException("Invalid noDays (" + noDays + ") for full range " + fullRange);
        }
        this.fullRange = fullRange;
        this.count = noDays / 7;
    }

    /**
     * Takes the range and count from the spec without checking either one.
     */
    private WeeklyDayRanges(CreateSpec createSpec) {
        this.fullRange = createSpec.fullRange;
        this.count = createSpec.count;
    }

    @Override public final DayRange fullRange() { return fullRange; }
    @Override final Day firstDay() { return fullRange.first(); }
    @Override final Day lastDay() { return fullRange.last(); }

    @Override final int countImpl() { return count; }

    /**
     * Index 2 starts 14 days after the first day.
     */
    @Override Day firstInRange(int index) { return fullRange.first().plusWeeks(index); }

    @Override Day lastInRange(Day firstInRange) { return firstInRange.plusDays(6); }

    @Override DayRanges create(CreateSpec createSpec) { return new WeeklyDayRanges(createSpec); }

    /**
     * A range matches only if it lies inside fullRange, starts on the weekday the weeks start on,
     * and spans 7 days. Its index is then the offset of its first day divided by 7: starting 14
     * days in gives 2.
     */
    @Override int indexOfImpl(DayRange dayRange) {
        if (dayRange.first().before(fullRange.first()) || dayRange.last().after(fullRange.last())) {
            return -1;
        }
        if (dayRange.first().dayOfWeek() != fullRange.first().dayOfWeek()) { return -1; }
        if (dayRange.dayCount() != 7) { return -1; }
        int daysAfter = fullRange.indexOf(dayRange.first());
        return daysAfter / 7;
    }

    @Override int indexOfImpl(Day day) {
        if (day.before(fullRange.first())
            || day.after(fullRange.last())) { return -1; }
        // Moves back to the start of the week containing the day. Because fullRange starts on that
        // weekday, the result stays inside fullRange.
        Day first = day._firstOfWeek(fullRange.first().dayOfWeek());
        int daysAfter = fullRange.indexOf(first);
        return daysAfter / 7;
    }

    /**
     * Clips the range to fullRange and splits what is left into full weeks with the same start
     * weekday. A range with no overlap gives the empty set.
     */
    @Override MaybeEmptyDayRanges subRangesWithinImpl(DayRange range) {
        DayRange intersectionOrNull = fullRange.intersectionOrNull(range);
        if (intersectionOrNull == null) { return getEmpty(); }
        return intersectionOrNull.fullWeeksWithin(fullRange.first().dayOfWeek());
    }

    @Override String getTypeStringOrNull() { return "weekly"; }

    // Strategy for splitting a DayRange into full weeks starting on firstDayOfWeek.
    static DayRange.RangesStrategy getRangesStrategy(final DayOfWeek firstDayOfWeek) {
        return new DayRange.RangesStrategy() {
            @Override public Day _firstOfPeriod(Day day) {
                return day._firstOfWeek(firstDayOfWeek);
            }

            @Override public Day _plusPeriod(Day day) { return day._plusWeeks(1); }

            @Override public MaybeEmptyDayRanges newSetWithChecking(DayRange dayRange) {
                return dayRange.fullWeeksWithin(firstDayOfWeek);
            }

            @Override public DayRanges newSet(DayRange.TrustedDayRange trustedDayRange) {
                return new WeeklyDayRanges(trustedDayRange.dayRange);
            }
        };
    }

    /**
     * Rebuilding through the checking constructor recomputes count and enforces the
     * multiple-of-seven rule. The range must also hold at least one week, and stepping count weeks
     * from the first day must reach the day after the last. Any runtime failure becomes
     * InvalidObjectException.
     */
    private Object readResolve() throws InvalidObjectException {
        try {
            WeeklyDayRanges copy = new WeeklyDayRanges(fullRange);
            if (copy.count < 1
                || !copy.fullRange.first()._plusWeeks(copy.count).equals(copy.fullRange.last()._next())) {
                throw new IllegalArgumentException("Invalid WeeklyDayRanges in stream.");
            }
            return copy;
        } catch (RuntimeException e) {
            // A corrupt stream is reported as such, whatever the check that rejected it.
            throw new InvalidObjectException(e.getMessage());
        }
    }

}

/*
 * Holds a non-empty series of day ranges, in chronological order and without overlap, in an array,
 * for series that do not fit one of the daily, weekly, monthly or yearly strategies. Each ofImpl
 * entry point hands a fresh array to fromImpl. fromImpl null-checks and order-checks every element
 * and tracks whether the ranges touch. It returns a strategy-built set instead when all ranges fit
 * one strategy and there are no gaps. Searches and slicing go through the shared CALC helper, and
 * deserialization also runs through ofImpl, so the same checks and the same type choice apply.
 */
package net.fenvonex.time;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

final class ExplicitDayRanges
extends DayRanges implements Serializable {
    private static final long serialVersionUID = -6567373753815779799L;
    
    //
    // Helper things
    //
    
    private static final Comparator<DayRange>
            FIRST_DAY_ONLY_SEARCH_COMPARATOR =
                    new Comparator<DayRange>() {
        // Compares first days only, so two ranges that start on the same day compare as equal
        // whatever their last days.
        @Override
        public int compare(final DayRange r1, final DayRange r2) {
            return r1.first().compareTo(r2.first());
        }
    };
    
    /**
     * Adapts the generic Calc helper to DayRange arrays. Each element is its own range, so
     * getDayRange returns its argument and the first and last days come straight from it.
     */
    private static final Calc<DayRange> CALC = new Calc<DayRange>() {
        @Override
        protected Day getFirstDay(final DayRange r) { return r.first(); }
        
        @Override
        protected Day getLastDay(final DayRange r) { return r.last(); }
        
        @Override
        protected DayRange getDayRange(final DayRange r) { return r; }
        
        @Override
        @SuppressWarnings("unchecked")
        protected DayRange[] newArray(final int length) {
            return new DayRange[length];
        }
    };
    
    //
    // Fields
    //
    
    private final DayRange[] dayRanges;
    
    /** Takes over the array without cloning it, so it must not be passed in
        from outside this class.
        <p>
        Callers have already null-checked the elements of the array, so they
        aren't re-checked here. */
    private ExplicitDayRanges(
            final DayRange[] dayRanges, final boolean isContiguous) {
        // The caller's contiguity flag is trusted as well, so it must match the array's content.
        this.dayRanges = dayRanges;
        this.isContiguous = isContiguous;
    }
    
    private ExplicitDayRanges(final DayRange[] dayRanges) {
        this.dayRanges = dayRanges;
        // Contiguity stays true only while each range's last()._next() equals the following
        // range's first(). The loop stops at the first mismatch, and a one-element array stays
        // contiguous.
        boolean testIsContiguous = true;
        for (int i = 1, n = dayRanges.length; i < n; i++) {
            if (!dayRanges[i - 1].last()._next()
                    .equals(dayRanges[i].first())) {
                testIsContiguous = false;
                break;
            }
        }
        isContiguous = testIsContiguous;
    }
    
    ExplicitDayRanges(final DayRange dayRange) {
        Check.notNull(dayRange, "dayRange");
        // A single range has no neighbour, so it counts as contiguous.
        dayRanges = new DayRange[] {dayRange};
        isContiguous = true;
    }
    
    ExplicitDayRanges(final DayRange d1, final DayRange d2) {
        dayRanges = new DayRange[] {d1, d2};
        // A daysAfter of exactly 1, from d1's last day to d2's first day, marks the pair as
        // touching. 0 or less means overlap or wrong order and is rejected, and larger values
        // leave a gap.
        final int daysAfter = d2.first().daysAfter(d1.last());
        if (daysAfter == 1) {
            isContiguous = true;
        } else if (daysAfter < 1) {
            throw new IllegalArgumentException(
                    "DayRange objects must be in chronological order, but " +
                    "has " + d1 + " followed by " + d2);
        } else {
            isContiguous = false;
        }
    }
    
    //
    // States
    //
    
    @Override
    public DayRange fullRange() {
        // Spans from the first range's first day to the last range's last day, so any gaps between
        // ranges lie inside the result.
        return new DayRange(firstDay(), lastDay());
    }
    
    @Override
    Day firstDay() { return dayRanges[0].first(); }
    
    @Override
    Day lastDay() { return dayRanges[dayRanges.length - 1].last(); }
    
    /**
     * Transient, so serialization does not write it; readResolve rebuilds the object through
     * ofImpl, which computes it again.
     */
    private final transient boolean isContiguous;
    
    @Override
    public boolean isContiguous() { return isContiguous; }
    
    //
    
    @Override
    int countImpl() { return dayRanges.length; }
    
    // Relying on it being a validated array with no duplicated items
    @Override
    int indexOfImpl(final DayRange dayRange) {
        return CALC.indexOf(dayRanges, dayRange);
    }
    
    @Override
    int indexOfImpl(final Day day) {
        return CALC.indexOf(dayRanges, day);
    }
    
    @Override
    String getTypeStringOrNull() { return null; }
    
    @Override
    DayRange rangeAtNonNegativeIndex(final int index) {
        // Only the upper bound is checked here because get has already rejected negative indexes.
        if (index >= dayRanges.length) {
            throw new IndexOutOfBoundsException(
                    "Invalid index (" + index + ") - must be less than " +
                    "count() (" + dayRanges.length + ").");
        }
        return dayRanges[index];
    }
    
    @Override
    DayRanges subRangesImpl(
            final int fromIndexInclusive,
            final int toIndexExclusive,
            final int count) {
        final DayRange[] newRanges =
                CALC.subRanges(
                        dayRanges, fromIndexInclusive, toIndexExclusive);
        // When CALC.subRanges hands back the very same array, this instance is returned rather
        // than wrapping that array again.
        if (newRanges == dayRanges) {
            return this;
        }
        // Any run of neighbours taken from a contiguous series is itself contiguous, so the flag
        // carries over. A series with gaps must recheck, because a slice may avoid all of them.
        return isContiguous ? new ExplicitDayRanges(newRanges, true) :
                new ExplicitDayRanges(newRanges);
    }
    
    @Override
    MaybeEmptyDayRanges subRangesWithinImpl(final DayRange range) {
        final int[] indexes = CALC.subRangesWithinIndexesOrNull(
                dayRanges, range);
        // A null result from CALC means no stored range lies within the given range. Otherwise the
        // two entries become the inclusive start and exclusive end of a slice.
        if (indexes == null) { return getEmpty(); }
        else {
            return subRangesImpl(
                    indexes[0], indexes[1], dayRanges.length);
        }
    }
    
    //
    // Static construction
    //
    
    private static DayRange nullChecked(final DayRange dayRange) {
        if (dayRange == null) {
            throw new NullPointerException(
                    "dayRangeObjects cannot contain null items");
        } else {
            return dayRange;
        }
    }
    
    private static void throwNonChronological(
            final int index,
            final DayRange rangeAtIndex,
            final DayRange rangeAtPreviousIndex) {
        throw new IllegalArgumentException(
                "The DayRange at index " + index + " (" + rangeAtIndex + ") " +
                "is not allowed as it does not start at least one day " +
                "after the DayRange at the previous index (" +
                rangeAtPreviousIndex + ").  DayRange items must be in " +
                "chronological order, without overlap.");
    }
    
    /**
     * Takes ownership of the array, which each caller creates fresh, and may store it as it is.
     */
    private static DayRanges fromImpl(DayRange[] dayRangeObjects) {
        // Rejected before element 0 is read.
        if (dayRangeObjects.length == 0) {
            throw new IllegalArgumentException(
                    "dayRangeObjects must contain at least one DayRange.");
        }
        final DayRange first = nullChecked(dayRangeObjects[0]);
        final int firstDayCount = first.dayCount();
        DayRange.RangesStrategy testRangesStrategyOrNull = null;
        // The first range's day count picks a candidate strategy: 1 day gives daily, 7 gives
        // weekly keyed to its weekday, 28 to 31 gives monthly, and 365 or 366 gives yearly.
        // Monthly and yearly are picked only if StartOfMonth or StartOfYear accepts the range's
        // starting day. For example, a 30-day first range starting on the 1st picks the monthly
        // strategy for that start.
        if (firstDayCount == 1) {
            testRangesStrategyOrNull = DailyDayRanges.RANGES_STRATEGY;
        } else if (firstDayCount == 7) {
            testRangesStrategyOrNull = WeeklyDayRanges.getRangesStrategy(
                    first.first().dayOfWeek());
        } else if ((firstDayCount >= 28) && (firstDayCount <= 31)) {
            StartOfMonth startOfMonth;
            try {
                startOfMonth = new StartOfMonth(
                        first.first().dayOfMonth());
                testRangesStrategyOrNull = MonthlyDayRanges.getRangesStrategy(
                        startOfMonth);
            } catch (final IllegalArgumentException ignore) {
                // not start of month - never mind.
            }
        } else if ((firstDayCount >= 365) && (firstDayCount <= 366)) {
            StartOfYear startOfYear;
            try {
                startOfYear = new StartOfYear(
                        first.first().monthOfYear(),
                        first.first().dayOfMonth());
                testRangesStrategyOrNull = YearlyDayRanges.getRangesStrategy(
                        startOfYear);
            } catch (final IllegalArgumentException ignore) {
                // not start of year - never mind.
            }
        }
        // Checked against the first range here, and against each later range inside the loop; one
        // misfit drops the candidate for good.
        if ((testRangesStrategyOrNull != null) &&
                !testRangesStrategyOrNull.fits(first)) {
            testRangesStrategyOrNull = null;
        }
        
        boolean isContiguous = true;
        for (int i = 1, n = dayRangeObjects.length; i < n; i++) {
            final DayRange last = dayRangeObjects[i - 1];
            final DayRange test = nullChecked(dayRangeObjects[i]);
            // While no gap has been seen, daysAfter both checks the order and finds the first gap.
            // After that, only strict after() ordering is checked, because contiguity cannot come
            // back.
            if (isContiguous) {
                final int daysAfter = test.first().daysAfter(last.last());
                if (daysAfter < 1) {
                    throwNonChronological(i, test, last);
                } else if (daysAfter > 1) {
                    isContiguous = false;
                }
            } else if (!test.first().after(last.last())) {
                throwNonChronological(i, test, last);
            }
            if ((testRangesStrategyOrNull != null) &&
                    !testRangesStrategyOrNull.fits(test)) {
                testRangesStrategyOrNull = null;
            }
        }
        
        // When one strategy fits every range and there are no gaps, the explicit array is replaced
        // by that strategy's set over the span from the first day to the last. For example, seven
        // touching one-day ranges that the daily strategy fits become a daily set over those seven
        // days. notEmpty turns the result into DayRanges.
        if ((testRangesStrategyOrNull != null) && isContiguous) {
            return testRangesStrategyOrNull.newSetWithChecking(
                    first.first().to(
                            dayRangeObjects[dayRangeObjects.length - 1]
                                    .last()))
                                    .notEmpty();
        }
        // Otherwise the array is stored as received, with the contiguity flag just computed.
        return new ExplicitDayRanges(dayRangeObjects, isContiguous);
    }
    
    /** Thrown if dayRangeObjects is null or contains null items.
        Thrown if dayRangeObjects contains DayRanges not in chronological
        order (strictly increasing). */
    static DayRanges ofImpl(final DayRange[] dayRangeObjects) {
        Check.notNull(dayRangeObjects, "dayRangeObjects");
        // Cloned so that later writes to the caller's array cannot reach the stored ranges.
        return fromImpl(dayRangeObjects.clone());
    }
    
    /** Thrown if dayRangeObjects is null or contains null items.
        Thrown if dayRangeObjects contains DayRanges not in chronological
        order (strictly increasing). */
    static DayRanges ofImpl(final Collection<DayRange> dayRangeObjects) {
        Check.notNull(dayRangeObjects, "dayRangeObjects");
        // toArray yields a separate array, so the collection itself is not held by the result.
        return fromImpl(dayRangeObjects.toArray(new DayRange[0]));
    }
    
    /** Thrown if dayRangeObjects is null or contains null items.
        Thrown if dayRangeObjects contains DayRanges not in chronological
        order (strictly increasing). */
    static DayRanges ofImpl(final Iterable<DayRange> dayRangeObjects) {
        Check.notNull(dayRangeObjects, "dayRangeObjects");
        // Copied into a list first because an Iterable gives no size up front.
        final List<DayRange> list = new ArrayList<>();
        for (final DayRange dayRange : dayRangeObjects) {
            list.add(dayRange);
        }
        return fromImpl(list.toArray(new DayRange[0]));
    }
    
    /** Thrown if firstDayRangeObject, additionalDayRangeObjects, or any of the
        additionalDayRangeObjects objects are null.
        Thrown if firstDayRangeObject and additionalDayRangeObjects do not
        constitute an array of DayRange objects in chronological order
        (strictly increasing). */
    static DayRanges ofImpl(
            final DayRange firstDayRangeObject,
            final DayRange... additionalDayRangeObjects) {
        Check.notNull(firstDayRangeObject, "firstDayRangeObject");
        Check.notNull(additionalDayRangeObjects, "additionalDayRangeObjects");
        final int length = additionalDayRangeObjects.length + 1;
        // The first range and the varargs are merged into one new array so fromImpl validates them
        // all the same way; the varargs array itself is not kept.
        final DayRange[] array = new DayRange[length];
        array[0] = firstDayRangeObject;
        System.arraycopy(additionalDayRangeObjects, 0, array, 1,
                additionalDayRangeObjects.length);
        return fromImpl(array);
    }
    
    //
    // Serialization
    //
    
    /* N.B. Performs return type conversion, as otherwise you could end up with
            an ExplicitDayRanges that was really a daily one, for example. */
    private Object readResolve() throws InvalidObjectException {
        // ofImpl clones the deserialized array and reruns every check. A stream with null,
        // unordered or overlapping ranges therefore fails with InvalidObjectException, and the
        // type choice is made again.
        try {
            return ofImpl(dayRanges);
        } catch (final RuntimeException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}

package net.fenvonex.time;

import java.util.Collection;

/** A MaybeEmptyDayRanges that holds at least one DayRange.  Instances come
    from DayRanges.of(...) or from the splitting methods of DayRange. */
public abstract
class DayRanges
extends MaybeEmptyDayRanges {
    //
    // --------------------------------------------------------
    // Construction
    // --------------------------------------------------------
    //
    
    DayRanges() { /* seal shut */ }
    
    /** Only lets subclasses elsewhere reach the nested Calc class; they
        cannot implement the package-private abstract methods, so they stay
        abstract and are never instantiated. */
    protected DayRanges(final boolean ignored) { /* seal shut */ }
    
    //
    // --------------------------------------------------------
    // States
    // --------------------------------------------------------
    //
    
    /** From the first day of the first DayRange to the last day of the last
        DayRange. */
    public abstract DayRange fullRange();
    
    abstract Day firstDay();
    
    abstract Day lastDay();
    
    /** Whether each DayRange starts the day after the previous one ends. */
    public abstract boolean isContiguous();
    
    /** "daily", "weekly", "monthly", "yearly", or null for an explicit set. */
    abstract String getTypeStringOrNull();
    
    @Override
    final DayRange fullRangeOrNullImpl() { return fullRange(); }
    
    @Override
    final boolean isEmptyImpl() { return false; }
    
    /** E.g. DayRanges[weekly, 4 ranges, 2020-01-06 to 2020-02-02] for a
        regular set; an explicit set lists its ranges. */
    @Override
    final String toStringImpl() {
        final String type = getTypeStringOrNull();
        final StringBuilder sb = new StringBuilder("DayRanges[");
        if (type != null) {
            sb.append(type).append(", ").append(countImpl())
                    .append(" ranges, ").append(fullRange());
        } else {
            for (int i = 0, n = countImpl(); i < n; i++) {
                if (i > 0) { sb.append(", "); }
                sb.append(rangeAtNonNegativeIndex(i));
            }
        }
        return sb.append(']').toString();
    }
    
    //
    // --------------------------------------------------------
    // Static factory methods
    // --------------------------------------------------------
    //
    
    /** Thrown if dayRangeObjects is null, empty, or contains null items.
        Thrown if dayRangeObjects contains DayRanges not in chronological
        order (strictly increasing).
        <p>
        Contiguous full days, weeks, months or years give a daily, weekly,
        monthly or yearly set; anything else an explicit one. */
    public static DayRanges of(final DayRange[] dayRangeObjects) {
        return ExplicitDayRanges.ofImpl(dayRangeObjects);
    }
    
    /** As of(DayRange[]). */
    public static DayRanges of(final Collection<DayRange> dayRangeObjects) {
        return ExplicitDayRanges.ofImpl(dayRangeObjects);
    }
    
    /** As of(DayRange[]). */
    public static DayRanges of(final Iterable<DayRange> dayRangeObjects) {
        return ExplicitDayRanges.ofImpl(dayRangeObjects);
    }
    
    /** As of(DayRange[]), with the first DayRange given separately. */
    public static DayRanges of(
            final DayRange firstDayRangeObject,
            final DayRange... additionalDayRangeObjects) {
        return ExplicitDayRanges.ofImpl(
                firstDayRangeObject, additionalDayRangeObjects);
    }
    
    //
    // --------------------------------------------------------
    // Calc
    // --------------------------------------------------------
    //
    
    /** Array calculations shared by classes that hold sorted arrays of
        things with day ranges (DayRange itself, data values, input periods).
        Every array passed in must be non-empty, in chronological order and
        without overlap; the methods rely on that and don't check it. */
    protected static abstract class Calc<T> {
        
        protected abstract Day getFirstDay(T t);
        
        protected abstract Day getLastDay(T t);
        
        protected abstract DayRange getDayRange(T t);
        
        protected abstract T[] newArray(int length);
        
        /** Binary search for the item containing day, or -1. */
        int indexOf(final T[] array, final Day day) {
            int low = 0;
            int high = array.length - 1;
            while (low <= high) {
                final int mid = (low + high) >>> 1;
                if (day.before(getFirstDay(array[mid]))) {
                    high = mid - 1;
                } else if (day.after(getLastDay(array[mid]))) {
                    low = mid + 1;
                } else {
                    return mid;
                }
            }
            return -1;
        }
        
        /** The index of the item whose range equals dayRange, or -1. */
        int indexOf(final T[] array, final DayRange dayRange) {
            final int index = indexOf(array, dayRange.first());
            if (index < 0 ||
                    !getFirstDay(array[index]).equals(dayRange.first()) ||
                    !getLastDay(array[index]).equals(dayRange.last())) {
                return -1;
            }
            return index;
        }
        
        /** Returns array itself if the indexes cover all of it. */
        T[] subRanges(
                final T[] array,
                final int fromIndexInclusive,
                final int toIndexExclusive) {
            if (fromIndexInclusive == 0 && toIndexExclusive == array.length) {
                return array;
            }
            final T[] newArray = newArray(toIndexExclusive - fromIndexInclusive);
            System.arraycopy(array, fromIndexInclusive, newArray, 0,
                    newArray.length);
            return newArray;
        }
        
        /** {from, toExclusive} of the items that lie wholly within dayRange,
            or null if there are none. */
        int[] subRangesWithinIndexesOrNull(
                final T[] array, final DayRange dayRange) {
            // first item that starts on or after dayRange.first()
            int low = 0;
            int high = array.length;
            while (low < high) {
                final int mid = (low + high) >>> 1;
                if (getFirstDay(array[mid]).before(dayRange.first())) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            final int from = low;
            // first item that ends after dayRange.last()
            high = array.length;
            while (low < high) {
                final int mid = (low + high) >>> 1;
                if (getLastDay(array[mid]).after(dayRange.last())) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }
            final int toExclusive = low;
            if (from >= toExclusive) { return null; }
            return new int[] {from, toExclusive};
        }
        
        /** The items that lie wholly within dayRange, or null if there are
            none.  Returns array itself if all of them do. */
        public T[] subRangesWithinOrNull(
                final T[] array, final DayRange dayRange) {
            final int[] indexes = subRangesWithinIndexesOrNull(array, dayRange);
            if (indexes == null) { return null; }
            return subRanges(array, indexes[0], indexes[1]);
        }
        
        /** Whether every item is one day and follows the previous one. */
        public boolean isContiguousDaily(final T[] array) {
            for (int i = 0; i < array.length; i++) {
                final Day first = getFirstDay(array[i]);
                if (!first.equals(getLastDay(array[i]))) { return false; }
                if (i > 0 && first.daysAfter(getLastDay(array[i - 1])) != 1) {
                    return false;
                }
            }
            return true;
        }
        
        /** As isContiguousDaily(T[]), faster when fullRange (from the first
            item's first day to the last item's last day) is known: sorted
            items without overlap fill it day by day only if there is one per
            day. */
        public boolean isContiguousDaily(
                final T[] array, final DayRange fullRange) {
            return array.length == fullRange.dayCount();
        }
        
        /** True if the items can't be contiguous full weeks covering
            fullRange; false means they might be. */
        public boolean isDefinitelyNotContiguousWeekly(
                final T[] array, final DayRange fullRange) {
            return fullRange.dayCount() != 7L * array.length;
        }
        
        /** True if the items can't be contiguous months (28 to 31 days each)
            covering fullRange; false means they might be. */
        public boolean isDefinitelyNotContiguousMonthly(
                final T[] array, final DayRange fullRange) {
            final int dayCount = fullRange.dayCount();
            return dayCount < 28L * array.length || dayCount > 31L * array.length;
        }
        
        /** True if the items can't be contiguous years (365 or 366 days each)
            covering fullRange; false means they might be. */
        public boolean isDefinitelyNotContiguousYearly(
                final T[] array, final DayRange fullRange) {
            final int dayCount = fullRange.dayCount();
            return dayCount < 365L * array.length || dayCount > 366L * array.length;
        }
        
        /** The returned Comparable answers compareTo(code) with non-zero when
            the items have the property: 'c' contiguous; 'd', 'w', 'm', 'y'
            contiguous full days, weeks, months (same start day of the month)
            or years (same start day of the year), as DayRanges.of finds them.
            Any other code throws IllegalArgumentException. */
        public Comparable<Character> newContiguousCacheComparable(
                final T[] array) {
            final DayRange[] ranges = new DayRange[array.length];
            for (int i = 0; i < array.length; i++) {
                ranges[i] = getDayRange(array[i]);
            }
            final DayRanges dayRanges = ExplicitDayRanges.ofImpl(ranges);
            final boolean isContiguous = dayRanges.isContiguous();
            final String type = dayRanges.getTypeStringOrNull();
            return new Comparable<Character>() {
                @Override
                public int compareTo(final Character code) {
                    switch (code.charValue()) {
                        case 'c': return isContiguous ? 1 : 0;
                        case 'd': case 'w': case 'm': case 'y':
                            return type != null &&
                                    type.charAt(0) == code.charValue() ? 1 : 0;
                        default:
                            throw new IllegalArgumentException(
                                    "Unknown code: " + code);
                    }
                }
            };
        }
    }
}

/*
 * Base type for a series of zero or more day ranges. Its public methods are final: they do the
 * argument and bounds checks, then delegate to package-private Impl methods that each subclass
 * supplies, and the package-private constructor keeps subclasses inside this package. Empty series
 * are EmptyDayRanges.INSTANCE, returned by getEmpty and by subRanges for an empty slice, and
 * notEmpty casts a non-empty instance to DayRanges. equals and hashCode are defined once here from
 * counts, the full range and the items, so differently built series holding the same ranges
 * compare equal.
 */
package net.fenvonex.time;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** An ordered series of zero or more DayRange objects in chronological order
    without overlap. */
public abstract
class MaybeEmptyDayRanges
implements Iterable<DayRange> {
    //
    // --------------------------------------------------------
    // Construction
    // --------------------------------------------------------
    //
    
    MaybeEmptyDayRanges() { /* seal shut */ }
    
    //
    // --------------------------------------------------------
    // States
    // --------------------------------------------------------
    //
    
    //
    // Full range
    //
    
    abstract DayRange fullRangeOrNullImpl();
    
    /** Returns null if this object is empty. */
    public final DayRange fullRangeOrNull() {
        return fullRangeOrNullImpl();
    }
    
    //
    // Size
    //
    
    abstract boolean isEmptyImpl();
    
    public final boolean isEmpty() {
        return isEmptyImpl();
    }
    
    /** Returns this object as a DayRanges, throwing IllegalStateException if
        it is empty. */
    public final DayRanges notEmpty() throws IllegalStateException {
        if (isEmpty()) {
            throw new IllegalStateException(
                    "This object is empty.  The idea of this method is " +
                    "that you only call it if you're expecting your " +
                    "instance to not be empty.");
        }
        // The cast relies on each non-empty subclass extending DayRanges; any other class would
        // cause a ClassCastException here.
        return (DayRanges)this;
    }
    
    abstract int countImpl();
    
    public final int count() {
        return countImpl();
    }
    
    //
    // Item access
    //
    
    abstract DayRange rangeAtNonNegativeIndex(final int index);
    
    /** Thrown if index less than zero or not less than count.
        Negative indexes are rejected here; the upper bound is checked by
        rangeAtNonNegativeIndex. */
    public final DayRange get(final int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException(
                    "Invalid index (" + index + ") - cannot be less than " +
                    "zero.");
        }
        return rangeAtNonNegativeIndex(index);
    }
    
    //
    // --------------------------------------------------------
    // Iteration
    // --------------------------------------------------------
    //
    
    /** Iterates over the DayRange objects in chronological order.  remove()
        is not supported. */
    @Override
    public final Iterator<DayRange> iterator() {
        // The count is read once, when the iterator is created, and hasNext compares against that
        // snapshot.
        final int lastIndex = countImpl() - 1;
        return new Iterator<DayRange>() {
            int index = 0;
            @Override
            public boolean hasNext() { return index <= lastIndex; }
            @Override
            public DayRange next() {
                final int indexToUse = index;
                final DayRange toReturn;
                try {
                    // A failed lookup past the current count is reported as
                    // NoSuchElementException, as Iterator.next requires once the iterator is
                    // exhausted.
                    toReturn = get(indexToUse);
                } catch (final IndexOutOfBoundsException e) {
                    throw new NoSuchElementException();
                }
                // The position advances only after get succeeds, so a failed call leaves it
                // unchanged. ConcurrentModificationException is thrown if index no longer holds
                // the value read at the start of this call.
                if (index++ != indexToUse) {
                    throw new ConcurrentModificationException();
                }
                return toReturn;
            }
            @Override
            public void remove() { throw new UnsupportedOperationException(); }
        };
    }
    
    //
    // --------------------------------------------------------
    // indexOf
    // --------------------------------------------------------
    //
    
    // Default returns -1; subclasses override.
    int indexOfImpl(DayRange dayRange) { return -1; }
    
    /** Thrown if dayRange is null. */
    public final int indexOf(final DayRange dayRange) {
        // Null is rejected here, so the Impl overrides need not check it.
        Check.notNull(dayRange, "dayRange");
        return indexOfImpl(dayRange);
    }
    
    // Default returns -1; subclasses override.
    int indexOfImpl(Day day) { return -1; }
    
    public final int indexOf(final Day day) {
        Check.notNull(day, "day");
        return indexOfImpl(day);
    }
    
    //
    // --------------------------------------------------------
    // subRanges
    // --------------------------------------------------------
    //
    
    String subRangesInvalidCountCheckMessage(
            final int fromIndexInclusive,
            final int toIndexExclusive,
            final int count) {
        // Default wording for a toIndexExclusive past the count; EmptyDayRanges supplies its own.
        return "Invalid toIndexExclusive (" + toIndexExclusive + ") - must " +
                        "be less than or equal to count() (" + count + ").";
    }
    
    abstract DayRanges subRangesImpl(
            int fromIndexInclusive,
            int toIndexExclusive,
            int count);
    
    /** Thrown if fromIndexInclusive less than zero, toIndexExclusive less than
            fromIndexInclusive, or count() that is less than toIndexExclusive.
        These checks are made before subRangesImpl is called. */
    public final MaybeEmptyDayRanges subRanges(
            final int fromIndexInclusive,
            final int toIndexExclusive) {
        if (fromIndexInclusive < 0) {
            throw new IndexOutOfBoundsException(
                    "Invalid fromIndexInclusive (" + fromIndexInclusive +
                    ") - cannot be less than zero.");
        } else if (toIndexExclusive < fromIndexInclusive) {
            throw new IndexOutOfBoundsException(
                    "Invalid toIndexExclusive (" + toIndexExclusive +
                    ") - must be greater than or equal to " +
                    "fromIndexInclusive (" + fromIndexInclusive + ")."
                    );
        }
        // The bounds checks come before the empty-slice shortcut. For example, with a count of 3,
        // subRanges(2, 2) returns the empty instance, subRanges(1, 4) throws with the count
        // message, and subRanges(0, 3) reaches subRangesImpl.
        final int count = countImpl();
        if (toIndexExclusive > count) {
            throw new IndexOutOfBoundsException(
                    subRangesInvalidCountCheckMessage(
                            fromIndexInclusive, toIndexExclusive, count));
        } else if (fromIndexInclusive == toIndexExclusive) {
            // Equal indexes always yield the shared empty instance, so subRangesImpl only receives
            // slices of at least one range.
            return EmptyDayRanges.INSTANCE;
        }
        return subRangesImpl(fromIndexInclusive, toIndexExclusive, count);
    }
    
    //
    // --------------------------------------------------------
    // subRangesWithin
    // --------------------------------------------------------
    //
    
    abstract MaybeEmptyDayRanges subRangesWithinImpl(
            DayRange dayRange);
    
    /** Thrown if dayRange is null. */
    public final MaybeEmptyDayRanges subRangesWithin(
            final DayRange dayRange) {
        Check.notNull(dayRange, "dayRange");
        return subRangesWithinImpl(dayRange);
    }
    
    //
    // --------------------------------------------------------
    // Object methods
    // --------------------------------------------------------
    //
    
    Boolean fastTrackEqualsOrNull(final MaybeEmptyDayRanges r) {
        // Null means no shortcut is available; a subclass may return a definite answer instead.
        return null;
    }
    
    /** Compares counts first, then any fast-track result from the subclass,
        and only then the individual items. */
    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof MaybeEmptyDayRanges)) return false;
        final MaybeEmptyDayRanges r = (MaybeEmptyDayRanges)o;
        final int thisSize = count();
        final int drsSize = r.count();
        // Different counts settle inequality before any fast track or item comparison.
        if (thisSize != drsSize) return false;
        final Boolean fastTrackEquals = fastTrackEqualsOrNull(r);
        if (fastTrackEquals != null) { return fastTrackEquals; }
        // With no fast-track answer, the ranges are compared pairwise in order.
        for (int i = 0; i < thisSize; i++) {
            if (!get(i).equals(r.get(i))) { return false; }
        }
        return true;
    }
    
    @Override
    public final int hashCode() {
        // Uses only values that equal series share: the count, the full range and, when there is
        // more than one range, the first range's last day. An empty series hashes to 1721.
        int hashCode = 1721;
        final int count = count();
        if (count != 0) {
            hashCode = (31 * hashCode) + count;
            hashCode = (31 * hashCode) + fullRangeOrNullImpl().hashCode();
            if (count > 1) {
                hashCode = (31 * hashCode) + get(0).last().hashCode();
            }
        }
        return hashCode;
    }
    
    abstract String toStringImpl();
    
    @Override
    public final String toString() {
        return toStringImpl();
    }
    
    //
    // --------------------------------------------------------
    // Static factory methods
    // --------------------------------------------------------
    //
    
    public static MaybeEmptyDayRanges getEmpty() {
        // Returns the one shared empty instance.
        return EmptyDayRanges.INSTANCE;
    }
}

package net.fenvonex.time;

/*
 * For contiguous DayRanges whose ranges are all full periods of one kind (days, weeks, months or
 * years), so that each range can be worked out from its index.
 */
abstract class RegularDayRanges extends DayRanges {

    RegularDayRanges() { /* seal shut */ }

    /**
     * Called only with 0 <= index < count().
     */
    abstract Day firstInRange(int index);

    abstract Day lastInRange(Day firstInRange);

    abstract DayRanges create(CreateSpec createSpec);

    @Override public final boolean isContiguous() { return true; }

    @Override DayRange rangeAtNonNegativeIndex(int index) {
        int count = countImpl();
        if (index >= count) {
            throw new IndexOutOfBoundsException(
                "Invalid index (" + index + ") - must be less than count() (" + count + ").");
        }
        Day first = firstInRange(index);
        return new DayRange(first, lastInRange(first));
    }

    /**
     * MaybeEmptyDayRanges.subRanges has checked the indexes, and from is less than to.
     */
    @Override DayRanges subRangesImpl(int fromIndexInclusive, int toIndexExclusive, int count) {
        if (fromIndexInclusive == 0 && toIndexExclusive == count) { return this; }
        Day first = firstInRange(fromIndexInclusive);
        Day last = lastInRange(firstInRange(toIndexExclusive - 1));
        return create(new CreateSpec(new DayRange(first, last), toIndexExclusive - fromIndexInclusive));
    }

    /**
     * The full range and count of a new set of the same kind, already known to be consistent.
     */
    static final class CreateSpec {
        final DayRange fullRange;
        final int count;

        private CreateSpec(DayRange fullRange, int count) {
            this.fullRange = fullRange;
            this.count = count;
        }
    }

}

/*
 * Represents the empty series of day ranges as one shared instance. Its count is zero, it has no
 * full range, every index is rejected, and a query for ranges within a given range returns the
 * same instance. readResolve maps deserialized copies back to INSTANCE so the single instance
 * holds across streams.
 */
package net.fenvonex.time;

import java.io.Serializable;

final class EmptyDayRanges extends MaybeEmptyDayRanges implements Serializable {
    private static final long serialVersionUID = -8949038446399135869L;
    
    static final EmptyDayRanges INSTANCE = new EmptyDayRanges();
    
    private EmptyDayRanges() { /* empty */ }
    
    @Override
    DayRange fullRangeOrNullImpl() { return null; }
    
    @Override
    boolean isEmptyImpl() { return true; }
    
    @Override
    int countImpl() { return 0; }
    
    @Override
    DayRange rangeAtNonNegativeIndex(final int index) {
        // Reached for every index that get passes on, because get has already rejected negatives
        // and the count is zero.
        throw new IndexOutOfBoundsException(
                "This object is empty (its size is zero), so index " +
                index + " is not valid.  Please check count() before " +
                "calling this method.");
    }
    
    @Override
    String subRangesInvalidCountCheckMessage(
            final int fromIndexInclusive,
            final int toIndexExclusive,
            final int count) {
        return "This object is empty (its size is zero), so the indexes [" +
                fromIndexInclusive + "," + toIndexExclusive + ") are not " +
                "valid.  Please check count() before calling this method.";
    }
    
    /**
     * With a count of zero, subRanges either throws because toIndexExclusive exceeds zero or
     * returns early when both indexes are 0.
     */
    @Override
    DayRanges subRangesImpl(
            final int fromIndexInclusive,
            final int toIndexExclusive,
            final int count) {
        // caught by validity check before this may be called
        throw new UnsupportedOperationException(
                "This shouldn't get called");
    }
    
    @Override
    MaybeEmptyDayRanges subRangesWithinImpl(final DayRange range) {
        return INSTANCE;
    }
    
    @Override
    String toStringImpl() {
        return "MaybeEmptyDayRanges[empty]";
    }
    
    private Object readResolve() {
        return INSTANCE;
    }
}

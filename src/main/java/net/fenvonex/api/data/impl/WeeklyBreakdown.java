package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Breakdown;
import net.fenvonex.api.data.DatedBreakdown;
import net.fenvonex.api.data.Period;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.DayRanges;
import net.fenvonex.time.MaybeEmptyDayRanges;

/**
 * <p>
 * This is a public API class.
 * </p>
 */
public final class WeeklyBreakdown extends DatedBreakdown implements Serializable {

	/**
	 * The {@link Period} of the {@code Breakdown}.
	 */
	private final Period period;

	/**
	 * The day-of-week that starts each week of this {@code Breakdown}.
	 */
	private final DayOfWeek firstDayOfWeek;

	/* ________________________________________________________________________ */

	/**
	 * Creates a {@code WeeklyBreakdown} for the provided {@code period} and {@code firstDayOfWeek}.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}, which cannot be {@code null}
	 * @param firstDayOfWeek the day-of-week that starts each week of this {@code Breakdown}, which cannot be {@code null}
	 */
	public WeeklyBreakdown(Period period, DayOfWeek firstDayOfWeek) {
		super(Access.TOKEN);
		Check.notNull(period, "period");
		Check.notNull(firstDayOfWeek, "firstDayOfWeek");
		this.period = period;
		this.firstDayOfWeek = firstDayOfWeek;
	}

	/**
	 * Creates a {@code WeeklyBreakdown} with all properties.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}
	 * @param firstDayOfWeek the day-of-week that starts each week of this {@code Breakdown}
	 * @param allowPartialLatest whether to allow a partial latest week
	 */
	private WeeklyBreakdown(Period period, DayOfWeek firstDayOfWeek, boolean allowPartialLatest) {
		// Skips the null checks; its only caller passes fields already checked by the public
		// constructor.
		super(Access.TOKEN, allowPartialLatest);
		this.period = period;
		this.firstDayOfWeek = firstDayOfWeek;
	}

	public Period period() {
		return this.period;
	}

	public DayOfWeek firstDayOfWeek() {
		return this.firstDayOfWeek;
	}

	/**
	 * Returns this same instance when the flag already matches, so callers must not rely on
	 * getting a new object.
	 */
	public WeeklyBreakdown withAllowPartialLatest(boolean allowPartialLatest) {
		if (allowPartialLatest() == allowPartialLatest) {
			return this;
		}
		return new WeeklyBreakdown(period, firstDayOfWeek, allowPartialLatest);
	}

	/* ________________________________________________________________________ */

	@Override
	protected boolean _equalsBreakdown(Breakdown b) {
		if (!(b instanceof WeeklyBreakdown)) {
			return false;
		}
		WeeklyBreakdown that = (WeeklyBreakdown) b;
		// firstDayOfWeek is compared by identity, so this relies on one instance per day-of-week.
		return this._datedEquals(that) && this.firstDayOfWeek == that.firstDayOfWeek && period.equals(that.period);
	}

	@Override
	protected int _hashCodeImpl() {
		int hashCode = _datedHashCode();
		// Hashes the same fields that _equalsBreakdown compares, so equal breakdowns get equal
		// hash codes.
		hashCode = 37 * hashCode + firstDayOfWeek.hashCode();
		hashCode = 37 * hashCode + period.hashCode();
		return hashCode;
	}

	/* ________________________________________________________________________ */

	private Day getFirstFromWeekLater(Day weekLater) {
		if (weekLater.dayOfMonth() > 7) {
			// Move back one week
			return weekLater.minusDays(7);
		}
		return weekLater;
	}

	private Day getLastFromWeekEarlier(Day weekEarlier) {
		if (weekEarlier.dayOfMonth() < 25) {
			// Move forward one week
			return weekEarlier.plusDays(7);
		}
		return weekEarlier;
	}

	private Day getBroadenedFirst(Day first) {
		int year = first.year();

		if (year == 1 && first.monthOfYear() == 1 && first.dayOfMonth() < 7) {
			// Do special handling to avoid pushing beyond permitted years range
			return getFirstFromWeekLater(first.plusDays(7).fullWeek(firstDayOfWeek).first());
		} else if (year == 9999 && first.monthOfYear() == 12 && first.dayOfMonth() > 25) {
			// Do the special handling to avoid pushing beyond permitted years range
			return getLastFromWeekEarlier(first.minusDays(7).fullWeek(firstDayOfWeek).first());
		}
		return first.fullWeek(firstDayOfWeek).first();
	}

	private Day getBroadenedLast(Day last) {
		int year = last.year();

		if (year == 9999 && last.monthOfYear() == 12 && last.dayOfMonth() > 25) {
			// Do special handling to avoid pushing beyond permitted years range
			return getLastFromWeekEarlier(last.minusDays(7).fullWeek(firstDayOfWeek).last());
		} else if (year == 1 && last.monthOfYear() == 1 && last.dayOfMonth() < 7) {
			// Do the special handling to avoid pushing beyond permitted years range
			return getFirstFromWeekLater(last.plusDays(7).fullWeek(firstDayOfWeek).last());
		}
		return last.fullWeek(firstDayOfWeek).last();
	}

	private DayRange getWidenedOrNull(DayRange periodRange) {
		// Near the supported limits, first cut the range down to the full weeks inside it, so the
		// widening below cannot go past the limits. Null means no full week overlaps the period.
		if (_hasRisky(periodRange)) {
			periodRange = _ABSOLUTE_MAX_RANGE.fullWeeksWithin(firstDayOfWeek).fullRangeOrNull().intersectionOrNull(periodRange);
			if (periodRange == null) {
				return null;
			}
		}
		// Widens both ends out to week boundaries. For example, a Wednesday-to-Wednesday range
		// with Monday starts becomes the first Monday to the last Sunday.
		return new DayRange(periodRange.first().fullWeek(firstDayOfWeek).first(),
				periodRange.last().fullWeek(firstDayOfWeek).last());
	}

	private MaybeEmptyDayRanges getWeeksWithin(DayRange range) {
		if (!allowPartialLatest()) {
			return range.fullWeeksWithin(firstDayOfWeek);
		}

		DayRanges fullOrPartial = range.fullOrPartialWeeksWithin(firstDayOfWeek);
		// The first range is partial only if it does not start on firstDayOfWeek. Only a trailing
		// partial week is allowed, so a leading one is dropped.
		if (fullOrPartial.fullRangeOrNull().first().dayOfWeek() == firstDayOfWeek) {
			// None trimmed
			return fullOrPartial;
		}

		// Drop the partial first range
		return fullOrPartial.subRanges(1, fullOrPartial.count());
	}

	@Override
	public MaybeEmptyDayRanges toDayRanges(DayRange availableDataRange) {
		Check.notNull(availableDataRange, "availableDataRange");

		MaybeEmptyDayRanges candidateRanges;

		// Latest-values periods are built from the available data itself, so there is nothing to
		// widen.
		if (period instanceof LatestValuesPeriod) {
			// No need to broaden the range
			candidateRanges = ((LatestValuesPeriod) period).getTrimmedIfNecessary(getWeeksWithin(availableDataRange));
		} else {
			// Broadening necessary
			DayRange widened = getWidenedOrNull(Access.getDayRange(period));
			// An empty result, not null, when the period has no full week or does not overlap the
			// data.
			if (widened == null) {
				candidateRanges = MaybeEmptyDayRanges.getEmpty();
			} else {
				DayRange available = availableDataRange.intersectionOrNull(widened);
				if (available == null) {
					candidateRanges = MaybeEmptyDayRanges.getEmpty();
				} else {
					candidateRanges = getWeeksWithin(available);
				}
			}
		}

		// Check against the period's minimum
		return Access.getCheckedAgainstMinimumOrEmpty(period, candidateRanges);
	}

	@Override
	public DayRange getFullRangeOrNull(DayRange availableDataRange) {
		// Goes through toDayRanges, so the period's minimum check applies here too.
		return toDayRanges(availableDataRange).fullRangeOrNull();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("WeeklyBreakdown[firstDayOfWeek=").append(firstDayOfWeek).append(", ").append(period);
		return _appendDatedAndClose(sb);
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	/**
	 * The serialized form holds only these three values. readResolve rebuilds through the public
	 * constructor, so the null checks run again on deserialization.
	 */
	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 8145268897105354961L;

		private final Period period;
		private final DayOfWeek firstDayOfWeek;
		private final boolean allowPartialLatest;

		SerializationProxy(WeeklyBreakdown b) {
			this.period = b.period;
			this.firstDayOfWeek = b.firstDayOfWeek;
			this.allowPartialLatest = b.allowPartialLatest();
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new WeeklyBreakdown(period, firstDayOfWeek).withAllowPartialLatest(allowPartialLatest);
			} catch (RuntimeException e) {
				// Constructor failures are reported as a corrupt stream rather than as an
				// unchecked exception.
				throw new InvalidObjectException(e.getMessage());
			}
		}
	}

	private Object writeReplace() {
		return new SerializationProxy(this);
	}

	/**
	 * Rejects any stream that holds this class directly instead of the proxy, since that would
	 * bypass the constructor checks.
	 */
	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

}

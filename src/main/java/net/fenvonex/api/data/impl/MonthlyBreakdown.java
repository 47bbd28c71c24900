package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Breakdown;
import net.fenvonex.api.data.DatedBreakdown;
import net.fenvonex.api.data.Period;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.DayRanges;
import net.fenvonex.time.MaybeEmptyDayRanges;
import net.fenvonex.time.StartOfMonth;

/**
 * <p>
 * This is a public API class.
 * </p>
 */
public final class MonthlyBreakdown extends DatedBreakdown implements Serializable {

	/** The default start of month: the 1st, giving calendar months. */
	private static final StartOfMonth FIRST_OF_MONTH = StartOfMonth.of(1);

	/**
	 * The {@link Period} of the {@code Breakdown}.
	 */
	private final Period period;

	/**
	 * The day-of-month that starts each month that a Breakdown calculation splits a period into.
	 */
	private final StartOfMonth startOfMonth;

	/* ________________________________________________________________________ */
	/* Creators and constructors */

	/**
	 * Creates a {@code MonthlyBreakdown} of calendar months for the provided {@code period}.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}, which cannot be {@code null}
	 */
	public MonthlyBreakdown(Period period) {
		this(period, FIRST_OF_MONTH);
	}

	/**
	 * Creates a {@code MonthlyBreakdown} for the provided {@code period} and {@code startOfMonth}.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}, which cannot be {@code null}
	 * @param startOfMonth the day-of-month that starts each month of this {@code Breakdown}, which cannot be {@code null}
	 */
	public MonthlyBreakdown(Period period, StartOfMonth startOfMonth) {
		super(Access.TOKEN);
		Check.notNull(period, "period");
		Check.notNull(startOfMonth, "startOfMonth");
		this.period = period;
		this.startOfMonth = startOfMonth;
	}

	/**
	 * Creates a {@code MonthlyBreakdown} with all properties.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}
	 * @param startOfMonth the day-of-month that starts each month of this {@code Breakdown}
	 * @param allowPartialLatest whether to allow a partial latest month
	 */
	private MonthlyBreakdown(Period period, StartOfMonth startOfMonth, boolean allowPartialLatest) {
		// Skips the null checks; its only caller passes fields already checked by the public
		// constructor.
		super(Access.TOKEN, allowPartialLatest);
		this.period = period;
		this.startOfMonth = startOfMonth;
	}

	public Period period() {
		return this.period;
	}

	public StartOfMonth startOfMonth() {
		return this.startOfMonth;
	}

	/**
	 * Returns this same instance when the flag already matches.
	 */
	public MonthlyBreakdown withAllowPartialLatest(boolean allowPartialLatest) {
		if (allowPartialLatest() == allowPartialLatest) {
			return this;
		}
		return new MonthlyBreakdown(period, startOfMonth, allowPartialLatest);
	}

	/* ________________________________________________________________________ */

	/**
	 * Gets the provided {@code periodRange} widened out to full months.
	 * 
	 * @param periodRange a {@code DayRange}, which is not {@code null}
	 * @return the widened {@code DayRange}, or {@code null} if no full month fits within the supported range
	 */
	private DayRange getWidenedOrNull(DayRange periodRange) {
		// Only a non-default start of month is trimmed to the full months inside the supported range
		// before widening. Null means no full month overlaps the period.
		if (!startOfMonth.equals(FIRST_OF_MONTH) && _hasRisky(periodRange)) {
			// Trim to the full months within the supported range
			periodRange = _ABSOLUTE_MAX_RANGE.fullMonthsWithin(startOfMonth).fullRangeOrNull().intersectionOrNull(periodRange);
			if (periodRange == null) {
				return null;
			}
		}
		// Widens both ends out to month boundaries. For example, with the 15th as the start of
		// month, 2020-06-20 to 2020-08-03 becomes 2020-06-15 to 2020-08-14.
		return new DayRange(periodRange.first().fullMonth(startOfMonth).first(), periodRange.last().fullMonth(startOfMonth).last());
	}

	private MaybeEmptyDayRanges getMonthsWithin(DayRange range) {
		if (!allowPartialLatest()) {
			return range.fullMonthsWithin(startOfMonth);
		}

		DayRanges fullOrPartial = range.fullOrPartialMonthsWithin(startOfMonth);
		// A first range that does not start on the start of month is a leading partial month and is
		// dropped, keeping only a trailing partial month.
		if (fullOrPartial.fullRangeOrNull().first().dayOfMonth() == startOfMonth.dayOfMonth()) {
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
			candidateRanges = ((LatestValuesPeriod) period).getTrimmedIfNecessary(getMonthsWithin(availableDataRange));
		} else {
			// Broadening necessary
			DayRange widened = getWidenedOrNull(Access.getDayRange(period));
			// An empty result, not null, when the period has no full month or does not overlap the
			// data.
			if (widened == null) {
				candidateRanges = MaybeEmptyDayRanges.getEmpty();
			} else {
				DayRange available = availableDataRange.intersectionOrNull(widened);
				if (available == null) {
					candidateRanges = MaybeEmptyDayRanges.getEmpty();
				} else {
					candidateRanges = getMonthsWithin(available);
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

	/* ________________________________________________________________________ */

	@Override
	protected boolean _equalsBreakdown(Breakdown b) {
		if (!(b instanceof MonthlyBreakdown)) {
			return false;
		}
		MonthlyBreakdown castedObj = (MonthlyBreakdown) b;
		return _datedEquals(castedObj) && startOfMonth.equals(castedObj.startOfMonth) && period.equals(castedObj.period);
	}

	@Override
	protected int _hashCodeImpl() {
		int hashCode = _datedHashCode();
		hashCode = 37 * hashCode + startOfMonth.hashCode();
		hashCode = 37 * hashCode + period.hashCode();
		return hashCode;
	}

	/* ________________________________________________________________________ */

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MonthlyBreakdown[");
		// The default start of month (the 1st) is left out of the text.
		if (this.startOfMonth.dayOfMonth() != 1) {
			sb.append("startOfMonth=").append(startOfMonth).append(", ");
		}
		sb.append(period);
		return _appendDatedAndClose(sb);
	}

	// ----------------------------------------------------------------------------------------------
	// SERIALIZATION PROXY
	// ----------------------------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	/**
	 * The serialized form holds only these three values. readResolve rebuilds through the public
	 * constructor, so the null checks run again.
	 */
	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Period period;
		private final StartOfMonth startOfMonth;
		private final boolean allowPartialLatest;

		SerializationProxy(MonthlyBreakdown b) {
			this.period = b.period;
			this.startOfMonth = b.startOfMonth;
			this.allowPartialLatest = b.allowPartialLatest();
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new MonthlyBreakdown(period, startOfMonth).withAllowPartialLatest(allowPartialLatest);
			} catch (RuntimeException e) {
				// Constructor failures are reported as a corrupt stream.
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

package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Breakdown;
import net.fenvonex.api.data.DatedBreakdown;
import net.fenvonex.api.data.Period;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.DayRanges;
import net.fenvonex.time.MaybeEmptyDayRanges;
import net.fenvonex.time.StartOfYear;

/**
 * <p>
 * This is a public API class.
 * </p>
 */
public final class YearlyBreakdown extends DatedBreakdown implements Serializable {

	/** The default start of year: 1st January. */
	private static final StartOfYear FIRST_OF_YEAR = StartOfYear.of(1, 1);

	/**
	 * The {@link Period} of the {@code Breakdown}.
	 */
	private final Period period;

	/**
	 * The month and day-of-month that determine each year that a Breakdown calculation splits a period into.
	 */
	private final StartOfYear startOfYear;

	/* ________________________________________________________________________ */
	/* Creators and constructors */

	/**
	 * Creates a {@code YearlyBreakdown} for the provided {@code period} with the default start of year.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}, which cannot be {@code null}
	 */
	public YearlyBreakdown(Period period) {
		// The default start of year is 1 January.
		this(period, FIRST_OF_YEAR);
	}

	/**
	 * Creates a {@code YearlyBreakdown} for the provided {@code period} and {@code startOfYear}.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}, which cannot be {@code null}
	 * @param startOfYear the month and day-of-month that determine each year that a Breakdown calculation splits a period into, which
	 *        cannot be {@code null}
	 */
	public YearlyBreakdown(Period period, StartOfYear startOfYear) {
		super(Access.TOKEN);
		Check.notNull(period, "period");
		Check.notNull(startOfYear, "startOfYear");
		this.period = period;
		this.startOfYear = startOfYear;
	}

	/**
	 * Creates a {@code YearlyBreakdown} with all properties.
	 * 
	 * @param period the {@link Period} of the {@code Breakdown}
	 * @param startOfYear the month and day-of-month that determine each year that a Breakdown calculation splits a period into
	 * @param allowPartialLatest whether to allow a partial latest year
	 */
	private YearlyBreakdown(Period period, StartOfYear startOfYear, boolean allowPartialLatest) {
		// Skips the null checks; its only caller passes fields already checked by the public
		// constructor.
		super(Access.TOKEN, allowPartialLatest);
		this.period = period;
		this.startOfYear = startOfYear;
	}

	public Period period() {
		return this.period;
	}

	public StartOfYear startOfYear() {
		return this.startOfYear;
	}

	/**
	 * Returns this same instance when the flag already matches.
	 */
	public YearlyBreakdown withAllowPartialLatest(boolean allowPartialLatest) {
		if (allowPartialLatest() == allowPartialLatest) {
			return this;
		}
		return new YearlyBreakdown(period, startOfYear, allowPartialLatest);
	}

	/* ________________________________________________________________________ */

	/**
	 * Gets the provided {@code periodRange} widened out to full years.
	 * 
	 * @param periodRange a {@code DayRange}, which is not {@code null}
	 * @return the widened {@code DayRange}, or {@code null} if no full year fits within the supported range
	 */
	private DayRange getWidenedOrNull(DayRange periodRange) {
		// Only a non-default start of year is trimmed to the full years inside the supported range
		// before widening. Null means no full year overlaps the period.
		if (!startOfYear.equals(FIRST_OF_YEAR) && _hasRisky(periodRange)) {
			// Trim to the full years within the supported range
			periodRange = _ABSOLUTE_MAX_RANGE.fullYearsWithin(startOfYear).fullRangeOrNull().intersectionOrNull(periodRange);
			if (periodRange == null) {
				return null;
			}
		}
		// Widens both ends out to year boundaries. For example, with a 1 April start, 2020-06-15
		// to 2021-02-10 becomes 2020-04-01 to 2021-03-31.
		return new DayRange(periodRange.first().fullYear(startOfYear).first(), periodRange.last().fullYear(startOfYear).last());
	}

	private MaybeEmptyDayRanges getYearsWithin(DayRange range) {
		if (!allowPartialLatest()) {
			return range.fullYearsWithin(startOfYear);
		}

		DayRanges fullOrPartial = range.fullOrPartialYearsWithin(startOfYear);

		Day testFirst = fullOrPartial.fullRangeOrNull().first();
		// StartOfYear has no year, so month and day are compared. A first range that does not
		// start there is a leading partial year and is dropped, keeping only a trailing partial
		// year.
		if (testFirst.monthOfYear() == startOfYear.monthOfYear() && testFirst.dayOfMonth() == startOfYear.dayOfMonth()) {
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
			candidateRanges = ((LatestValuesPeriod) period).getTrimmedIfNecessary(getYearsWithin(availableDataRange));
		} else {
			// Broadening necessary
			DayRange widened = getWidenedOrNull(Access.getDayRange(period));
			// An empty result, not null, when the period has no full year or does not overlap the
			// data.
			if (widened == null) {
				candidateRanges = MaybeEmptyDayRanges.getEmpty();
			} else {
				DayRange available = availableDataRange.intersectionOrNull(widened);
				if (available == null) {
					candidateRanges = MaybeEmptyDayRanges.getEmpty();
				} else {
					candidateRanges = getYearsWithin(available);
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
		if (!(b instanceof YearlyBreakdown)) {
			return false;
		}
		YearlyBreakdown castedObj = (YearlyBreakdown) b;
		return _datedEquals(castedObj) && startOfYear.equals(castedObj.startOfYear) && period.equals(castedObj.period);
	}

	@Override
	protected int _hashCodeImpl() {
		int hashCode = _datedHashCode();
		hashCode = 37 * hashCode + startOfYear.hashCode();
		hashCode = 37 * hashCode + period.hashCode();
		return hashCode;
	}

	/* ________________________________________________________________________ */

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("YearlyBreakdown[");
		// The default 1 January start is left out of the text.
		if (this.startOfYear.monthOfYear() != 1 || this.startOfYear.dayOfMonth() != 1) {
			sb.append("startOfYear=").append(startOfYear).append(", ");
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
		private static final long serialVersionUID = 4995773584011355367L;

		private final Period period;
		private final StartOfYear startOfYear;
		private final boolean allowPartialLatest;

		SerializationProxy(YearlyBreakdown b) {
			this.period = b.period;
			this.startOfYear = b.startOfYear;
			this.allowPartialLatest = b.allowPartialLatest();
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new YearlyBreakdown(period, startOfYear).withAllowPartialLatest(allowPartialLatest);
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

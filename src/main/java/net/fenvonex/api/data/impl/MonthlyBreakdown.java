package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.fenvonex.api.data.Breakdown;
import net.fenvonex.api.data.DatedBreakdown;
import net.fenvonex.api.data.Period;
import net.fenvonex.time.Day;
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
	 * The start of the month that holds {@code day}, or {@code null} if it would be before year 1.
	 */
	private Day getStartOnOrBeforeOrNull(Day day) {
		int d = startOfMonth.dayOfMonth();
		if (day.dayOfMonth() >= d) {
			return Day.of(day.year(), day.monthOfYear(), d);
		} else if (day.monthOfYear() > 1) {
			return Day.of(day.year(), day.monthOfYear() - 1, d);
		}
		return day.year() == 1 ? null : Day.of(day.year() - 1, 12, d);
	}

	/**
	 * The start of the month after the one starting on {@code start}, or {@code null} if it would be after year 9999.
	 */
	private Day getNextStartOrNull(Day start) {
		int d = startOfMonth.dayOfMonth();
		if (start.monthOfYear() < 12) {
			return Day.of(start.year(), start.monthOfYear() + 1, d);
		}
		return start.year() == 9999 ? null : Day.of(start.year() + 1, 1, d);
	}

	/**
	 * The last day of the month starting on {@code start}, or {@code null} if it would be after year 9999.
	 */
	private Day getEndOrNull(Day start) {
		Day nextStart = getNextStartOrNull(start);
		if (nextStart != null) {
			return nextStart.previous();
		}
		// Only a calendar month starting in December 9999 still ends within the supported range.
		return startOfMonth.dayOfMonth() == 1 ? Day.of(9999, 12, 31) : null;
	}

	private DayRange getWidenedOrNull(DayRange periodRange) {
		// Near the supported limits, first cut the range down to the full months inside it, so the
		// widening below cannot go past the limits. Null means no full month overlaps the period.
		if (_hasRisky(periodRange)) {
			int d = startOfMonth.dayOfMonth();
			DayRange fullMonthsRange = new DayRange(Day.of(1, 1, d), d == 1 ? Day.of(9999, 12, 31) : Day.of(9999, 12, d - 1));
			periodRange = fullMonthsRange.intersectionOrNull(periodRange);
			if (periodRange == null) {
				return null;
			}
		}
		// Widens both ends out to month boundaries. For example, with the 15th as the start of
		// month, 2020-06-20 to 2020-08-03 becomes 2020-06-15 to 2020-08-14.
		return new DayRange(getStartOnOrBeforeOrNull(periodRange.first()),
				getEndOrNull(getStartOnOrBeforeOrNull(periodRange.last())));
	}

	/**
	 * The full months that lie within {@code range}, and, if partial latest is allowed, a trailing partial month. A leading
	 * partial month is never included.
	 */
	private MaybeEmptyDayRanges getMonthsWithin(DayRange range) {
		List<DayRange> months = new ArrayList<DayRange>();
		Day start = getStartOnOrBeforeOrNull(range.first());
		if (start == null || start.before(range.first())) {
			start = (start == null) ? Day.of(1, 1, startOfMonth.dayOfMonth()) : getNextStartOrNull(start);
		}
		while (start != null && !start.after(range.last())) {
			Day end = getEndOrNull(start);
			if (end == null || end.after(range.last())) {
				if (allowPartialLatest()) {
					months.add(new DayRange(start, range.last()));
				}
				break;
			}
			months.add(new DayRange(start, end));
			start = getNextStartOrNull(start);
		}
		if (months.isEmpty()) {
			return MaybeEmptyDayRanges.getEmpty();
		}
		return DayRanges.of(months);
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

package net.fenvonex.api.data.impl;

import net.fenvonex.api.data.Period;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.MaybeEmptyDayRanges;

/**
 * Holds the token that the API base classes (Location, DatedBreakdown, Calculation, Period) check
 * in their constructors, and the Period helpers that the breakdowns use.
 */
final class Access {

	/**
	 * The only instance. Calculation.checkToken recognises it by its class, which nothing else can
	 * instantiate.
	 */
	static final Object TOKEN = new Access();

	private Access() {
	}

	/**
	 * The range of a day-range period. Callers handle LatestValuesPeriod before they get here.
	 */
	static DayRange getDayRange(Period period) {
		if (period instanceof DayRangePeriod) {
			return ((DayRangePeriod) period).dayRange();
		}
		throw new IllegalArgumentException("Unexpected Period type: " + period.getClass().getName());
	}

	/**
	 * The periods here set no minimum number of ranges, so every candidate set passes unchanged.
	 */
	static MaybeEmptyDayRanges getCheckedAgainstMinimumOrEmpty(Period period, MaybeEmptyDayRanges candidateRanges) {
		Check.notNull(period, "period");
		return candidateRanges;
	}

}

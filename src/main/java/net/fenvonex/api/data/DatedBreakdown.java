package net.fenvonex.api.data;

import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.MaybeEmptyDayRanges;

/**
 * <p>A breakdown into dated values, each covering a range of days (e.g. a week, a month or a
 * year), over a {@link Period}.  The concrete types are in {@code net.fenvonex.api.data.impl}.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public abstract class DatedBreakdown extends Breakdown {

	private static final long serialVersionUID = 1L;

	/**
	 * The widest range of days that the breakdowns work with.
	 */
	protected static final DayRange _ABSOLUTE_MAX_RANGE = new DayRange(Day.of(1, 1, 1), Day.of(9999, 12, 31));

	private final boolean allowPartialLatest;

	/**
	 * The token comes from the impl package, so only the breakdowns there can be constructed.
	 */
	protected DatedBreakdown(Object token) {
		this(token, false);
	}

	protected DatedBreakdown(Object token, boolean allowPartialLatest) {
		Calculation.checkToken(token);
		this.allowPartialLatest = allowPartialLatest;
	}

	/**
	 * Gets whether the latest range may be partial (e.g. the current week so far), rather than
	 * only full ranges.
	 *
	 * @return whether the latest range may be partial.
	 */
	public boolean allowPartialLatest() {
		return this.allowPartialLatest;
	}

	/**
	 * Gets the ranges of days that this breakdown gives values for, given the range of days for
	 * which data is available.
	 *
	 * @param availableDataRange the range of days for which data is available.
	 * @return the ranges, in order; empty if none fit.
	 */
	public abstract MaybeEmptyDayRanges toDayRanges(DayRange availableDataRange);

	protected boolean _datedEquals(DatedBreakdown b) {
		return this.allowPartialLatest == b.allowPartialLatest;
	}

	protected int _datedHashCode() {
		return this.allowPartialLatest ? 1231 : 1237;
	}

	/**
	 * Appends the flag when it is set, closes the bracket, and returns the text.
	 */
	protected String _appendDatedAndClose(StringBuilder sb) {
		if (this.allowPartialLatest) {
			sb.append(", allowPartialLatest");
		}
		return sb.append("]").toString();
	}

	/**
	 * True when the range touches the first or last year of {@link #_ABSOLUTE_MAX_RANGE}, where
	 * widening out to a full week or year could go past it.
	 */
	protected static boolean _hasRisky(DayRange range) {
		return range.first().year() == _ABSOLUTE_MAX_RANGE.first().year()
				|| range.last().year() == _ABSOLUTE_MAX_RANGE.last().year();
	}

}

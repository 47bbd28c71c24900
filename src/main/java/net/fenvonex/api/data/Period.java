package net.fenvonex.api.data;

import java.io.Serializable;

import net.fenvonex.api.data.impl.DayRangePeriod;
import net.fenvonex.api.data.impl.LatestValuesPeriod;
import net.fenvonex.time.DayRange;

/**
 * <p>The period that a {@link Breakdown} covers: the latest values available, or the values
 * within a range of days.  The concrete types are in {@code net.fenvonex.api.data.impl}.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public abstract class Period implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The token comes from the impl package, so only the periods there can be constructed.
	 */
	protected Period(Object token) {
		Calculation.checkToken(token);
	}

	/**
	 * Gets a period of the latest <code>numberOfValues</code> values that the data allows, e.g.
	 * the latest 12 full months for a monthly breakdown.
	 *
	 * @param numberOfValues the number of values, at least 1.
	 * @return the period.
	 * @throws IllegalArgumentException if <code>numberOfValues</code> is less than 1.
	 */
	public static LatestValuesPeriod latestValues(int numberOfValues) {
		return new LatestValuesPeriod(numberOfValues);
	}

	/**
	 * Gets a period covering the given range of days, widened out to the full weeks, months or
	 * years that overlap it.
	 *
	 * @param dayRange the range of days, which cannot be {@code null}.
	 * @return the period.
	 */
	public static DayRangePeriod dayRange(DayRange dayRange) {
		return new DayRangePeriod(dayRange);
	}

}

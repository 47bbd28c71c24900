package net.fenvonex.api.data;

import java.io.Serializable;

import net.fenvonex.time.DayRange;

/**
 * <p>A set of data values, such as a {@link DatedDataSet} or an {@link AverageDataSet}.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public abstract class DataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	DataSet() {
	}

	/**
	 * Gets the percentage (0 to 100) of the data in this set that was estimated.
	 *
	 * @return the percentage of the data in this set that was estimated.
	 */
	public abstract double percentageEstimated();

	/**
	 * Gets the range of days that the data in this set covers.
	 *
	 * @return the range of days that the data in this set covers.
	 */
	public abstract DayRange fullRange();

}

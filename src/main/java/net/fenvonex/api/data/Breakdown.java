package net.fenvonex.api.data;

import java.io.Serializable;

import net.fenvonex.time.DayRange;

/**
 * <p>Specifies how data is broken down over time: into dated values (a {@link DatedBreakdown})
 * or into averages (an {@link AverageBreakdown}).</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public abstract class Breakdown implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so the only direct subclasses are DatedBreakdown and AverageBreakdown.
	 */
	Breakdown() {
	}

	protected abstract boolean _equalsBreakdown(Breakdown b);

	protected abstract int _hashCodeImpl();

	/**
	 * Gets the range of days that this breakdown covers, given the range of days for which data
	 * is available.
	 *
	 * @param availableDataRange the range of days for which data is available.
	 * @return the range of days that this breakdown covers, or <code>null</code> if it covers none
	 *         within <code>availableDataRange</code>.
	 */
	public abstract DayRange getFullRangeOrNull(DayRange availableDataRange);

	/**
	 * Final, so every subclass defines equality in _equalsBreakdown and keeps _hashCodeImpl
	 * consistent with it.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof Breakdown)) {
			return false;
		}
		return _equalsBreakdown((Breakdown) o);
	}

	@Override
	public final int hashCode() {
		return _hashCodeImpl();
	}

}

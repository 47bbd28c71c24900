package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Period;
import net.fenvonex.time.DayRange;

/**
 * <p>
 * A {@link Period} covering a range of days; a breakdown widens it out to the full weeks, months or years that overlap it. This is
 * a public API class.
 * </p>
 */
public final class DayRangePeriod extends Period implements Serializable {

	private final DayRange dayRange;

	/**
	 * Creates a {@code DayRangePeriod} for the provided {@code dayRange}.
	 * 
	 * @param dayRange the range of days, which cannot be {@code null}
	 */
	public DayRangePeriod(DayRange dayRange) {
		super(Access.TOKEN);
		Check.notNull(dayRange, "dayRange");
		this.dayRange = dayRange;
	}

	public DayRange dayRange() {
		return this.dayRange;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof DayRangePeriod) && ((DayRangePeriod) o).dayRange.equals(this.dayRange);
	}

	@Override
	public int hashCode() {
		return 31 * 11 + this.dayRange.hashCode();
	}

	@Override
	public String toString() {
		return "DayRangePeriod[" + this.dayRange + "]";
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final DayRange dayRange;

		SerializationProxy(DayRangePeriod p) {
			this.dayRange = p.dayRange;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new DayRangePeriod(dayRange);
			} catch (RuntimeException e) {
				throw new InvalidObjectException(e.getMessage());
			}
		}
	}

	private Object writeReplace() {
		return new SerializationProxy(this);
	}

	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

}

package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Period;
import net.fenvonex.time.MaybeEmptyDayRanges;

/**
 * <p>
 * A {@link Period} of the latest values that the available data allows. This is a public API class.
 * </p>
 */
public final class LatestValuesPeriod extends Period implements Serializable {

	private final int numberOfValues;

	/**
	 * Creates a {@code LatestValuesPeriod} of the latest {@code numberOfValues} values.
	 * 
	 * @param numberOfValues the number of values, at least 1
	 */
	public LatestValuesPeriod(int numberOfValues) {
		super(Access.TOKEN);
		if (numberOfValues < 1) {
			throw new IllegalArgumentException("numberOfValues (" + numberOfValues + ") must be at least 1.");
		}
		this.numberOfValues = numberOfValues;
	}

	public int numberOfValues() {
		return this.numberOfValues;
	}

	/**
	 * Keeps only the latest {@code numberOfValues} ranges.
	 */
	MaybeEmptyDayRanges getTrimmedIfNecessary(MaybeEmptyDayRanges ranges) {
		int count = ranges.count();
		if (count <= numberOfValues) {
			return ranges;
		}
		return ranges.subRanges(count - numberOfValues, count);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof LatestValuesPeriod) && ((LatestValuesPeriod) o).numberOfValues == this.numberOfValues;
	}

	@Override
	public int hashCode() {
		return 31 * 7 + this.numberOfValues;
	}

	@Override
	public String toString() {
		return "LatestValuesPeriod[" + this.numberOfValues + "]";
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final int numberOfValues;

		SerializationProxy(LatestValuesPeriod p) {
			this.numberOfValues = p.numberOfValues;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new LatestValuesPeriod(numberOfValues);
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

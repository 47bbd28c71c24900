package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Calculation;
import net.fenvonex.api.data.Temperature;

/**
 * <p>
 * A heating degree-day {@link Calculation}: for each day, max(0, base - mean temperature), in the unit of the base temperature, summed over
 * the days of each value. This is a public API class.
 * </p>
 */
public final class HeatingDegreeDaysCalculation extends Calculation implements Serializable {

	private final Temperature baseTemperature;

	/**
	 * Creates a {@code HeatingDegreeDaysCalculation} with the provided {@code baseTemperature}.
	 * 
	 * @param baseTemperature the base temperature, which cannot be {@code null}
	 */
	public HeatingDegreeDaysCalculation(Temperature baseTemperature) {
		super(Access.TOKEN);
		Check.notNull(baseTemperature, "baseTemperature");
		this.baseTemperature = baseTemperature;
	}

	public Temperature baseTemperature() {
		return this.baseTemperature;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof HeatingDegreeDaysCalculation) && ((HeatingDegreeDaysCalculation) o).baseTemperature.equals(this.baseTemperature);
	}

	@Override
	public int hashCode() {
		return 31 * 3 + this.baseTemperature.hashCode();
	}

	@Override
	public String toString() {
		return "HeatingDegreeDaysCalculation[" + this.baseTemperature + "]";
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Temperature baseTemperature;

		SerializationProxy(HeatingDegreeDaysCalculation c) {
			this.baseTemperature = c.baseTemperature;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new HeatingDegreeDaysCalculation(baseTemperature);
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

package net.fenvonex.api.data;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * <p>A temperature in Celsius or Fahrenheit, e.g. the base temperature of a degree-day
 * {@link Calculation}.</p>
 *
 * <p>Instances of this class are immutable.  This class is part of the "public-facing" API for
 * the fenvonex.net online service.</p>
 */
public final class Temperature implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double value;
	private final TemperatureUnit unit;

	private Temperature(double value, TemperatureUnit unit) {
		checkValue(value);
		this.value = value;
		this.unit = unit;
	}

	public static Temperature celsius(double value) {
		return new Temperature(value, TemperatureUnit.CELSIUS);
	}

	public static Temperature fahrenheit(double value) {
		return new Temperature(value, TemperatureUnit.FAHRENHEIT);
	}

	private static void checkValue(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new IllegalArgumentException("Invalid temperature value (" + value + ") - it must be a finite number.");
		}
	}

	public double value() {
		return this.value;
	}

	public TemperatureUnit unit() {
		return this.unit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof Temperature)) {
			return false;
		}
		Temperature t = (Temperature) o;
		return Double.doubleToLongBits(this.value) == Double.doubleToLongBits(t.value) && this.unit == t.unit;
	}

	@Override
	public int hashCode() {
		long l = Double.doubleToLongBits(this.value);
		return 31 * (int) (l ^ (l >>> 32)) + this.unit.hashCode();
	}

	/**
	 * The number, a space and the unit symbol: "15.5 C", or "60 F" for a whole number.
	 */
	@Override
	public String toString() {
		String number = (this.value == Math.rint(this.value) && Math.abs(this.value) < 1e15)
				? Long.toString((long) this.value) : Double.toString(this.value);
		return number + " " + this.unit.symbol;
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		Check.notNullRead(this.unit, "unit", Temperature.class);
		try {
			checkValue(this.value);
		} catch (IllegalArgumentException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}

}

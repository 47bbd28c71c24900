package net.fenvonex.api.data;

import java.io.Serializable;

import net.fenvonex.api.data.impl.CoolingDegreeDaysCalculation;
import net.fenvonex.api.data.impl.HeatingDegreeDaysCalculation;

/**
 * <p>Specifies what is calculated for each value of a {@link DataSpec}, e.g. heating degree days
 * at a base temperature.  The concrete types are in {@code net.fenvonex.api.data.impl}.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public abstract class Calculation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The class of the one token that the impl package holds (its Access.TOKEN). That class has a
	 * private constructor, so no other code can make a token that passes.
	 */
	private static final String TOKEN_CLASS_NAME = "net.fenvonex.api.data.impl.Access";

	/**
	 * The token comes from the impl package, so only the calculations there can be constructed.
	 */
	protected Calculation(Object token) {
		checkToken(token);
	}

	/**
	 * Checks the token that the constructors of the extensible API classes (locations,
	 * breakdowns, calculations, periods) are given.
	 *
	 * @throws IllegalArgumentException unless <code>token</code> is the impl package's token.
	 */
	static void checkToken(Object token) {
		if (token == null || !token.getClass().getName().equals(TOKEN_CLASS_NAME)
				|| token.getClass().getClassLoader() != Calculation.class.getClassLoader()) {
			throw new IllegalArgumentException("Invalid token: this class can only be extended within the library.");
		}
	}

	/**
	 * Gets a heating degree-day calculation: for each day, max(0, base - mean temperature).
	 *
	 * @param baseTemperature the base temperature, which cannot be {@code null}.
	 * @return the calculation.
	 */
	public static HeatingDegreeDaysCalculation heatingDegreeDays(Temperature baseTemperature) {
		return new HeatingDegreeDaysCalculation(baseTemperature);
	}

	/**
	 * Gets a cooling degree-day calculation: for each day, max(0, mean temperature - base).
	 *
	 * @param baseTemperature the base temperature, which cannot be {@code null}.
	 * @return the calculation.
	 */
	public static CoolingDegreeDaysCalculation coolingDegreeDays(Temperature baseTemperature) {
		return new CoolingDegreeDaysCalculation(baseTemperature);
	}

}

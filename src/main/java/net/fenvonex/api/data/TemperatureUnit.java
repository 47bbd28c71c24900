package net.fenvonex.api.data;

/**
 * <p>The unit of a {@link Temperature}.</p>
 *
 * <p>This enum is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public enum TemperatureUnit {

	CELSIUS("C"),
	FAHRENHEIT("F");

	/** The symbol shown after the number in {@link Temperature#toString()}. */
	final String symbol;

	private TemperatureUnit(String symbol) {
		this.symbol = symbol;
	}

}

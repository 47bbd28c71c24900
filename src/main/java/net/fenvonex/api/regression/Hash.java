package net.fenvonex.api.regression;

/*
 * Steps of the 31 * hash + value hash codes used in this package.
 */
final class Hash {
	private Hash() {}

	/**
	 * Folds in the bit pattern of the double, as Double.hashCode does.
	 */
	static int add(int hash, double value) {
		long bits = Double.doubleToLongBits(value);
		return (31 * hash) + (int) (bits ^ (bits >>> 32));
	}

	/**
	 * A null adds 0.
	 */
	static int add(int hash, Object valueOrNull) {
		return (31 * hash) + ((valueOrNull == null) ? 0 : valueOrNull.hashCode());
	}
}

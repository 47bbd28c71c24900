/*
 * Null-argument check whose NullPointerException names the parameter, e.g. "period cannot be
 * null."
 */
package net.fenvonex.api.data.impl;

final class Check {

	private Check() {
		// Non-constructable class.
	}

	static void notNull(Object o, String name) {
		if (o == null) {
			throw new NullPointerException(name + " cannot be null.");
		}
	}

}

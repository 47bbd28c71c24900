package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.GeographicLocation;
import net.fenvonex.api.data.Location;

/**
 * <p>
 * A {@link Location} given by a postal code (e.g. a zip code) and the country it belongs to; the API picks a nearby weather
 * station. This is a public API class.
 * </p>
 */
public final class PostalCodeLocation extends GeographicLocation implements Serializable {

	private static final int MAX_POSTAL_CODE_LENGTH = 16;

	private final String postalCode;
	private final String countryCode;

	/**
	 * Creates a {@code PostalCodeLocation} for the provided {@code postalCode} and country.
	 * 
	 * @param postalCode the postal code: leading and trailing whitespace is dropped, and what is left must be 1 to 16 letters,
	 *        digits, spaces and hyphens
	 * @param twoLetterIsoCountryCodeInUpperCase the ISO 3166-1 alpha-2 code of the country, e.g. "US" or "GB"
	 * @throws IllegalArgumentException if either value is not valid
	 */
	public PostalCodeLocation(String postalCode, String twoLetterIsoCountryCodeInUpperCase) {
		super(Access.TOKEN);
		this.postalCode = getValidPostalCode(postalCode);
		this.countryCode = getValidCountryCode(twoLetterIsoCountryCodeInUpperCase);
	}

	private static String getValidPostalCode(String postalCode) {
		Check.notNull(postalCode, "postalCode");
		String trimmed = postalCode.trim();
		if (trimmed.length() == 0 || trimmed.length() > MAX_POSTAL_CODE_LENGTH) {
			throw new IllegalArgumentException("Invalid postalCode - it must have 1 to " + MAX_POSTAL_CODE_LENGTH
					+ " characters once leading and trailing whitespace is dropped.");
		}
		for (int i = 0, len = trimmed.length(); i < len; i++) {
			char c = trimmed.charAt(i);
			if (!isAsciiLetterOrDigit(c) && c != ' ' && c != '-') {
				throw new IllegalArgumentException("Invalid postalCode - it contains a disallowed character at index " + i
						+ ".  Only letters, digits, spaces and hyphens are allowed.");
			}
		}
		return trimmed;
	}

	private static String getValidCountryCode(String countryCode) {
		Check.notNull(countryCode, "twoLetterIsoCountryCodeInUpperCase");
		if (countryCode.length() != 2 || !isUpperCaseAsciiLetter(countryCode.charAt(0)) || !isUpperCaseAsciiLetter(countryCode.charAt(1))) {
			throw new IllegalArgumentException("Invalid twoLetterIsoCountryCodeInUpperCase - it must be two upper-case letters A-Z,"
					+ " e.g. \"US\".");
		}
		return countryCode;
	}

	private static boolean isUpperCaseAsciiLetter(char c) {
		return c >= 'A' && c <= 'Z';
	}

	private static boolean isAsciiLetterOrDigit(char c) {
		return isUpperCaseAsciiLetter(c) || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
	}

	public String postalCode() {
		return this.postalCode;
	}

	/**
	 * The two-letter ISO code of the country, in upper case.
	 */
	public String countryCode() {
		return this.countryCode;
	}

	@Override
	protected boolean _equalsLocation(Location other) {
		if (!(other instanceof PostalCodeLocation)) {
			return false;
		}
		PostalCodeLocation that = (PostalCodeLocation) other;
		return this.postalCode.equals(that.postalCode) && this.countryCode.equals(that.countryCode);
	}

	@Override
	protected int _hashCodeImpl() {
		int hashCode = 31 * 7 + this.postalCode.hashCode();
		return 31 * hashCode + this.countryCode.hashCode();
	}

	@Override
	public String toString() {
		return "PostalCodeLocation[" + this.postalCode + ", " + this.countryCode + "]";
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String postalCode;
		private final String countryCode;

		SerializationProxy(PostalCodeLocation l) {
			this.postalCode = l.postalCode;
			this.countryCode = l.countryCode;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new PostalCodeLocation(postalCode, countryCode);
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

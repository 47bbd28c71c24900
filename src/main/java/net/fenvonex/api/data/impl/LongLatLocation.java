package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.GeographicLocation;
import net.fenvonex.api.data.Location;
import net.fenvonex.geo.LongLat;

/**
 * <p>
 * A {@link Location} given by its longitude and latitude; the API picks a nearby weather station. This is a public API class.
 * </p>
 */
public final class LongLatLocation extends GeographicLocation implements Serializable {

	private final LongLat longLat;

	/**
	 * Creates a {@code LongLatLocation} for the provided {@code longLat}.
	 * 
	 * @param longLat the longitude and latitude, which cannot be {@code null}
	 */
	public LongLatLocation(LongLat longLat) {
		super(Access.TOKEN);
		Check.notNull(longLat, "longLat");
		this.longLat = longLat;
	}

	public LongLat longLat() {
		return this.longLat;
	}

	@Override
	protected boolean _equalsLocation(Location other) {
		return (other instanceof LongLatLocation) && ((LongLatLocation) other).longLat.equals(this.longLat);
	}

	@Override
	protected int _hashCodeImpl() {
		return 31 * 5 + this.longLat.hashCode();
	}

	@Override
	public String toString() {
		return "LongLatLocation[" + this.longLat + "]";
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final LongLat longLat;

		SerializationProxy(LongLatLocation l) {
			this.longLat = l.longLat;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new LongLatLocation(longLat);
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

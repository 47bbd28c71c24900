package net.fenvonex.api.data.impl;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.Location;

/**
 * <p>
 * A {@link Location} given by the ID of a weather station. This is a public API class.
 * </p>
 */
public final class StationIdLocation extends Location implements Serializable {

	private final String stationId;

	/**
	 * Creates a {@code StationIdLocation} for the provided {@code stationId}.
	 * 
	 * @param stationId the station ID: leading and trailing whitespace is dropped, and what is left must be 1 to 60 letters, digits,
	 *        hyphens and underscores
	 * @throws IllegalArgumentException if {@code stationId} is not valid
	 */
	public StationIdLocation(String stationId) {
		super(Access.TOKEN);
		this.stationId = _getValidStationId(stationId, true);
	}

	public String stationId() {
		return this.stationId;
	}

	@Override
	protected boolean _equalsLocation(Location other) {
		return (other instanceof StationIdLocation) && ((StationIdLocation) other).stationId.equals(this.stationId);
	}

	@Override
	protected int _hashCodeImpl() {
		return 31 * 3 + this.stationId.hashCode();
	}

	@Override
	public String toString() {
		return "StationIdLocation[" + this.stationId + "]";
	}

	/* ________________________________________________________________________ */
	/* Serialization Proxy */

	private static final long serialVersionUID = 1L;

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String stationId;

		SerializationProxy(StationIdLocation l) {
			this.stationId = l.stationId;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new StationIdLocation(stationId);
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

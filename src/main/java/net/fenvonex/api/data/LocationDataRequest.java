package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.Request;

/**A request for weather data (values, e.g. degree-days, covering a date range)
 * from a particular {@link Location}.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public final class LocationDataRequest
    extends Request implements Serializable {
  
  private final Location location;
  private final DataSpecs dataSpecs;
  
  private static final long serialVersionUID = 1L;
  
  /**Creates an instance of {@link LocationDataRequest}.
   * @param location The temperature-value monitoring station location.
   * @param dataSpecs The specifications for the data values to be retrieved.
   * @throws NullPointerException If either parameter is {@code null}.
   */
  public LocationDataRequest(Location location, DataSpecs dataSpecs) {
    // Both fields are checked before assignment. Deserialization also goes through this
    // constructor, so no instance holds a null field.
    Check.notNull(location, "location");
    Check.notNull(dataSpecs, "dataSpecs");
    this.location = location;
    this.dataSpecs = dataSpecs;
  }
  
  /**The location of the temperature-value monitoring station that this
   * request is targeted at.
   * @return The location of the temperature-value monitoring station that this
   *   request is targeted at.
   */
  public Location location() {
    return location;
  }
  
  /**The specifications for the data values to be retrieved.
   * @return The specifications for the data values to be retrieved.
   */
  public DataSpecs dataSpecs() {
    return dataSpecs;
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof LocationDataRequest)) return false;
    final LocationDataRequest castedObj = (LocationDataRequest)other;
    // No null checks are needed because the constructor rejects nulls on every path.
    return location.equals(castedObj.location)
        && dataSpecs.equals(castedObj.dataSpecs);
  }
  
  @Override
  public int hashCode() {
    int hashCode = 17;
    hashCode = 37 * hashCode + location.hashCode();
    hashCode = 37 * hashCode + dataSpecs.hashCode();
    return hashCode;
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("LocationDataRequest[");
    sb.append(location)
        .append(", ").append(dataSpecs)
        .append("]");
    return sb.toString();
  }
  
  /**
   * Only this proxy's fields are written to the stream. readResolve replays the public
   * constructor, so its checks apply to deserialized data too.
   */
  private static final class SerializationProxy implements Serializable {
    
    private static final long serialVersionUID = -5032356315176624411L;
    
    private final Location location;
    private final DataSpecs dataSpecs;
    
    SerializationProxy(LocationDataRequest r) {
      this.location = r.location;
      this.dataSpecs = r.dataSpecs;
    }
    
    @SuppressWarnings("unused")
    private Object readResolve() throws InvalidObjectException {
      // Build a new, validated LocationDataRequest from the deserialized
      // fields in place of this proxy:
      try {
        return new LocationDataRequest(location, dataSpecs);
      } catch (RuntimeException e) {
        // Turns a constructor failure into the exception type deserialization callers expect,
        // keeping the message.
        throw new InvalidObjectException(e.getMessage());
      }
    }
    
  }
  
  private Object writeReplace() {
    // This method allows instances of LocationDataRequest to be serialized, but
    // then deserialized using an equivalent yet different instance of this
    // class:
    return new SerializationProxy(this);
  }
  
  /**
   * Rejects a stream that claims to hold this class directly, so no instance can skip the
   * constructor through the proxy-free path.
   */
  private void readObject(ObjectInputStream s)
      throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }

}

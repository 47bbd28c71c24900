package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.Request;

/**A request for information about a particular {@link Location}.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public final class LocationInfoRequest
    extends Request implements Serializable {
  
  private final Location location;
  private final DataSpecs dataSpecs;
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Deserialization also goes through this constructor, so neither field is ever null.
   */
  public LocationInfoRequest(Location location, DataSpecs dataSpecs) {
    Check.notNull(location, "location");
    Check.notNull(dataSpecs, "dataSpecs");
    this.location = location;
    this.dataSpecs = dataSpecs;
  }
  
  public Location location() {
    return location;
  }
  
  public DataSpecs dataSpecs() {
    return dataSpecs;
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof LocationInfoRequest)) return false;
    final LocationInfoRequest castedObj = (LocationInfoRequest)other;
    return location.equals(castedObj.location)
        && dataSpecs.equals(castedObj.dataSpecs);
  }
  
  @Override
  public int hashCode() {
    // Built from the same two fields that equals compares.
    int hashCode = 15;
    hashCode = 37 * hashCode + location.hashCode();
    hashCode = 37 * hashCode + dataSpecs.hashCode();
    return hashCode;
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("LocationInfoRequest[");
    sb.append(location)
        .append(", ").append(dataSpecs)
        .append("]");
    return sb.toString();
  }
  
  /**
   * Only these fields are written to the stream. readResolve replays the public constructor to
   * reapply its null checks.
   */
  private static final class SerializationProxy implements Serializable {
    
    private static final long serialVersionUID = -2460970095384738684L;
    
    private final Location location;
    private final DataSpecs dataSpecs;
    
    SerializationProxy(LocationInfoRequest r) {
      this.location = r.location;
      this.dataSpecs = r.dataSpecs;
    }
    
    @SuppressWarnings("unused")
    private Object readResolve() throws InvalidObjectException {
      // Build a new, validated LocationInfoRequest from the deserialized
      // fields in place of this proxy:
      try {
        return new LocationInfoRequest(location, dataSpecs);
      } catch (RuntimeException e) {
        // Turns a constructor failure into the exception type deserialization callers expect,
        // keeping the message.
        throw new InvalidObjectException(e.getMessage());
      }
    }
    
  }
  
  private Object writeReplace() {
    // This method allows instances of LocationInfoRequest to be serialized, but
    // then deserialized using an equivalent yet different instance of this
    // class:
    return new SerializationProxy(this);
  }
  
  /**
   * Rejects a stream that holds this class directly, so every instance passes through the
   * constructor.
   */
  private void readObject(ObjectInputStream s)
      throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }

}

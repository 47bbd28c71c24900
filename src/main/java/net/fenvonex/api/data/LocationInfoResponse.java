package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvonex.api.Response;
import net.fenvonex.api.ResponseMetadata;
import net.fenvonex.geo.LongLat;

/**The information that the fenvonex.net online service returns for a
 * {@link LocationInfoRequest}: the station that would be used for the data of
 * the request, the target location and the sources, without the data itself.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 * <ul>
 * <li>Instances of this class are immutable.</li>
 * <li>Instances of this class are thread-safe.</li>
 * </ul>
 */
public final class LocationInfoResponse
    extends Response implements Serializable {
  
  private final String stationId;
  private final LongLat targetLongLat;
  private final Source[] sources;
  
  private static final long serialVersionUID = 1L;
  
  private LocationInfoResponse(
      ResponseMetadata metadata,
      String stationId,
      LongLat targetLongLat,
      Source[] fixedSources) {
    // Metadata is checked by the superclass. The station ID and target must have been set, and
    // there must be at least one source.
    super(metadata);
    Check.notNullBuild(stationId, "station ID");
    Check.notNullBuild(targetLongLat, "target LongLat");
    if (fixedSources.length == 0)
      throw new IllegalStateException(
          "You must add a Source before calling build().");
    this.stationId = stationId;
    this.targetLongLat = targetLongLat;
    // fixedSources is the array built freshly in build, so it is stored without another copy.
    this.sources = fixedSources;
  }
  
  /**The ID for the monitoring station.
   * @return The ID for the monitoring station.
   */
  public String stationId() {
    return this.stationId;
  }
  
  /**The exact geographic location (latitude and longitude) that was specified,
   * or the geographic location of the station identified with the station ID
   * specified.
   * @return The exact geographic location (latitude and longitude) that was
   *   specified, or the geographic location of the station identified with the
   *   station ID specified.
   */
  public LongLat targetLongLat() {
    return this.targetLongLat;
  }
  
  /**Returns a copy of the weather station(s) that were the source of the
   * data.
   * @return The weather station(s) that were the source of the data.
   */
  public Source[] getSources() {
    // Cloned so callers cannot replace elements of the stored array; the Source objects themselves
    // are shared.
    return sources.clone();
  }
  
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof LocationInfoResponse)) return false;
    final LocationInfoResponse castedObj = (LocationInfoResponse)other;
    // Arrays.equals compares element by element, so the same sources in a different order are not
    // equal.
    return stationId.equals(castedObj.stationId)
        && targetLongLat.equals(castedObj.targetLongLat)
        && Arrays.equals(sources, castedObj.sources);
  }
  
  @Override
  public int hashCode() {
    int hash = 17;
    hash = 31 * hash + stationId.hashCode();
    hash = 31 * hash + targetLongLat.hashCode();
    // Hashes sources in array order to stay consistent with Arrays.equals.
    for (int i=0, len=sources.length; i<len; i++) {
      hash = 31 * hash + sources[i].hashCode();
    }
    return hash;
  }
  
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("LocationInfoResponse[");
    sb.append(stationId);
    // The source count is shown only when there is more than one source.
    if (sources.length > 1) {
      sb.append(", from ").append(sources.length).append(" sources");
    }
    sb.append(", target ").append(targetLongLat);
    sb.append("]");
    return sb.toString();
  }

  
  /* Builder for LocationInfoResponse.  The build method throws
   * IllegalStateException if a required value or at least one Source has not
   * been set. */
  public static final class Builder {
    
    private ResponseMetadata metadata;
    private String stationId;
    private LongLat targetLongLat;
    /**
     * The list is locked on itself in addSource and build. The other fields are plain assignments
     * with no locking.
     */
    private final List<Source> sources = new ArrayList<Source>();
    
    public Builder() {
    }
    
    public Builder setMetadata(ResponseMetadata metadata) {
      this.metadata = LocationInfoResponse._checkMetadata(metadata);
      return this;
    }
    
    public Builder setStationId(String stationId) {
      // Strict mode: the ID is stored exactly as received, with no whitespace handling.
      this.stationId = Location._getValidStationId(stationId, false);
      return this;
    }
    
    public Builder setTargetLongLat(LongLat targetLongLat) {
      Check.notNull(targetLongLat, "targetLongLat");
      this.targetLongLat = targetLongLat;
      return this;
    }
    
    public Builder addSource(Source source) {
      Check.notNull(source, "source");
      synchronized (sources) {
        this.sources.add(source);
      }
      return this;
    }
    
    /**
     * Copies the list, so later addSource calls do not change a response already built, and the
     * builder can be used again.
     */
    public LocationInfoResponse build() {
      final Source[] fixedSources;
      synchronized (sources) {
        fixedSources = sources.toArray(new Source[0]);
      }
      return new LocationInfoResponse(
          metadata,
          stationId,
          targetLongLat,
          fixedSources);
    }
    
  }
  
  
  private static final class SerializationProxy implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final ResponseMetadata metadata;
    private final String stationId;
    private final LongLat targetLongLat;
    private final Source[] sources;
    
    SerializationProxy(LocationInfoResponse r) {
      this.metadata = r.metadata();
      this.stationId = r.stationId;
      this.targetLongLat = r.targetLongLat;
      // Shares the response's array. The proxy only holds it for writing and reading, and
      // readResolve copies it through the Builder.
      this.sources = r.sources;
    }
    
    @SuppressWarnings("unused")
    private Object readResolve() throws InvalidObjectException {
      // Rebuild a validated LocationInfoResponse from the deserialized
      // fields in place of this proxy:
      try {
        // Rebuilding through the Builder reapplies every check: metadata, station ID rules,
        // required fields and at least one source. A null sources array fails in the loop and is
        // reported as InvalidObjectException.
        final Builder builder = new Builder()
            .setMetadata(metadata)
            .setStationId(stationId)
            .setTargetLongLat(targetLongLat);
        for (int i=0; i<sources.length; i++) {
          builder.addSource(sources[i]);
        }
        return builder.build();
      } catch (RuntimeException e) {
        throw new InvalidObjectException(e.getMessage());
      }
    }
    
  }
  
  private Object writeReplace() {
    // This method allows instances of LocationInfoResponse to be serialized,
    // but then deserialized using an equivalent yet different instance of this
    // class:
    return new SerializationProxy(this);
  }
  
  /**
   * Rejects a stream that holds this class directly instead of its proxy.
   */
  private void readObject(ObjectInputStream s)
      throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }

}

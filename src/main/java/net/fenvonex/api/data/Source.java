package net.fenvonex.api.data;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.geo.Distance;
import net.fenvonex.geo.LongLat;

/**A weather station that was a source of the data in a response, with how
 * far it is from the target location.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 * <ul>
 * <li>Instances of this class are immutable.</li>
 * </ul>
 */
public final class Source implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String stationId;
  private final LongLat longLat;
  private final Distance distanceFromTarget;

  public Source(String stationId, LongLat longLat,
      Distance distanceFromTarget) {
    // Strict mode: the ID comes from the API and is kept exactly as given.
    this.stationId = Location._getValidStationId(stationId, false);
    Check.notNull(longLat, "longLat");
    Check.notNull(distanceFromTarget, "distanceFromTarget");
    this.longLat = longLat;
    this.distanceFromTarget = distanceFromTarget;
  }

  /**The ID of the weather station.
   * @return The ID of the weather station.
   */
  public String stationId() {
    return stationId;
  }

  /**The longitude and latitude of the weather station.
   * @return The longitude and latitude of the weather station.
   */
  public LongLat longLat() {
    return longLat;
  }

  /**The distance from the target location to the weather station.
   * @return The distance from the target location to the weather station.
   */
  public Distance distanceFromTarget() {
    return distanceFromTarget;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Source)) return false;
    final Source castedObj = (Source) other;
    return stationId.equals(castedObj.stationId)
        && longLat.equals(castedObj.longLat)
        && distanceFromTarget.equals(castedObj.distanceFromTarget);
  }

  @Override
  public int hashCode() {
    int hash = 17;
    hash = 31 * hash + stationId.hashCode();
    hash = 31 * hash + longLat.hashCode();
    hash = 31 * hash + distanceFromTarget.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return "Source[" + stationId + ", " + longLat + ", " + distanceFromTarget
        + " from target]";
  }

  private void readObject(ObjectInputStream s)
      throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    Check.notNullRead(longLat, "longLat", Source.class);
    Check.notNullRead(distanceFromTarget, "distanceFromTarget", Source.class);
    try {
      Location._getValidStationId(stationId, false);
    } catch (RuntimeException e) {
      throw new InvalidObjectException(e.getMessage());
    }
  }

}

/*
 * Abstract base for monitoring-station locations, created by static factories for station-ID,
 * longitude/latitude and postal-code forms. Subclasses supply equality and hashing through
 * abstract hooks behind final equals and hashCode, and may use shared helpers for station-ID
 * checks and exception creation.
 */
package net.fenvonex.api.data;

import net.fenvonex.api.Failure;
import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.data.impl.LongLatLocation;
import net.fenvonex.api.data.impl.PostalCodeLocation;
import net.fenvonex.api.data.impl.StationIdLocation;
import net.fenvonex.geo.LongLat;

/**A class specifying the geographic location for a monitoring station, used to
 * determine the weather and degree-day values reported for that location.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public abstract class Location {
  
  protected Location(Object accessToken) {
    // Passes the token to Calculation.checkToken before any subclass constructor body runs.
    Calculation.checkToken(accessToken);
  }
  
  public static StationIdLocation stationId(String stationId)
      throws IllegalArgumentException {
    return new StationIdLocation(stationId);
  }
  
  public static LongLatLocation longLat(LongLat longLat) {
    return new LongLatLocation(longLat);
  }
  
  public static PostalCodeLocation postalCode(
      String postalCode,
      String twoLetterIsoCountryCodeInUpperCase)
          throws IllegalArgumentException {
    return new PostalCodeLocation(
        postalCode,
        twoLetterIsoCountryCodeInUpperCase);
  }
  
  protected abstract boolean _equalsLocation(Location other);
  
  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    // Null and non-Location objects return false, so _equalsLocation only ever receives a
    // Location.
    if (!(other instanceof Location)) return false;
    return _equalsLocation((Location)other);
  }
  
  /**
   * Returns the ID to keep; in tolerant mode that is the value from
   * Check.notNullOrEmptyOrWhitespace, in strict mode the argument itself.
   * LocationDataResponse.Builder calls it strictly.
   */
  protected static String _getValidStationId(String stationId,
      boolean beTolerant) {
    if (beTolerant) {
      stationId = Check.notNullOrEmptyOrWhitespace(stationId, "stationId");
    } else {
      Check.notNullOrEmpty(stationId, "stationId");
    }
    // A 61-character ID fails here; the message shows a log-safe copy capped at 80 characters.
    if (stationId.length() > 60)
      throw new IllegalArgumentException("Invalid stationId ("
          + StringUtil.getLogSafe(stationId, 80) + ") - cannot have more than"
          + " 60 characters.");
    for (int i=0, len=stationId.length(); i<len; i++) {
      final char c = stationId.charAt(i);
      // For example "EGLL-1_a" passes, while "EGLL 1" fails on its space.
      if (   !StringUtil.isAlphanumeric(c)
          && c != '-' && c != '_')
        throw new IllegalArgumentException("Invalid stationId ("
            + StringUtil.getLogSafe(stationId) + ") - contains disallowed"
            + " characters.  Only alphanumeric characters, hyphens, and"
            + " underscores are allowed.");
    }
    return stationId;
  }
  
  /**
   * LocationException's constructor is package-private, so subclasses in other packages create one
   * through this helper.
   */
  protected static LocationException _newLocationException(
      FailureResponse failureResponse) {
    return new LocationException(failureResponse);
  }
  
  protected static SourceDataException _newSourceDataException(
      Failure failure) {
    return new SourceDataException(failure);
  }
  
  protected abstract int _hashCodeImpl();
  
  @Override
  public final int hashCode() {
    // Subclasses must keep _hashCodeImpl consistent with _equalsLocation.
    return _hashCodeImpl();
  }

}

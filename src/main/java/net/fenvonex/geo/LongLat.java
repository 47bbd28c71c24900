package net.fenvonex.geo;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A longitude and latitude, plus some handy features such as working out distances.
 * It is easy to mix up the order of longitude and latitude so this class should reduce these
 * errors.
 * <p>
 * This class is immutable.
 * 
 */
public final class LongLat implements Serializable {

  private static final long serialVersionUID = 781467791356192883L;
  
  private static final double EARTH_RADIUS_METRES = 6371010;
  private static final double DEG_360_OVER_EARTH_CIRCUMFERENCE_METRES 
      = 0.000008993201943346866;  // 180 / (pi * EARTH_RADIUS_METRES): degrees of arc per metre.

  /**
   * Values up to MARGIN beyond a limit are clamped to the limit rather than rejected, so that
   * small rounding errors from calculations are accepted.
   */
  private static final double MARGIN = 0.001;  // Just means that we will handle -180.001 to 180.001.
  
  private final double longitude;
  private final double latitude;
  
  private static String getExceptionMessage(double longitude, double latitude) {
    return "Problem longitude (" + longitude + ") or latitude (" + latitude + ")";
  }
  
  /**
   * Constructor.
   * 
   * @param longitude the longitude (west is negative)
   * @param latitude the latitude (south is negative)  
   * @throws IllegalArgumentException if any of the arguments are illegal (not a number or 
   *           outside the allowed range)
   */
  public LongLat(double longitude, double latitude) {
    if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
      throw new IllegalArgumentException(getExceptionMessage(longitude, latitude));
    }
    
    // Infinite values are rejected here too, because they lie beyond the margin. An input of
    // 180.0005 is stored as exactly 180.0.
    if (longitude > 180.0) {  // Using margin so that if 180 comes back as 180 + rounding error it is allowed.
      if (longitude > (180.0 + MARGIN)) {
        throw new IllegalArgumentException(getExceptionMessage(longitude, latitude));
      }
      this.longitude = 180.0;      
    }
    else if (longitude < -180.0) {
      if (longitude < -(180.0 + MARGIN)) {
        throw new IllegalArgumentException(getExceptionMessage(longitude, latitude));
      }
      this.longitude = -180.0;            
    }
    else {
      this.longitude = longitude;
    }
    
    // Latitude follows the same rule, so -90.0004 is stored as -90.
    if (latitude > 90.0) {
      if (latitude > (90.0 + MARGIN)) {
        throw new IllegalArgumentException(getExceptionMessage(longitude, latitude));
      }
      this.latitude = 90.0;      
    }
    else if (latitude < -90.0) {
      if (latitude < -(90.0 + MARGIN)) {
        throw new IllegalArgumentException(getExceptionMessage(longitude, latitude));
      }
      this.latitude = -90;      
    }
    else {
      this.latitude = latitude;      
    }
  }
  
  /**
   * The longitude (positive means east of Greenwich).
   * 
   * @return
   */
  public double longitude() {
    return longitude;
  }
  
  /**
   * The latitude (positive means north of equator)
   * 
   * @return
   */
  public double latitude() {
    return latitude;
  }
  
  /**
   * The distance between this point and another point.
   * <p>
   * This assumes that the shortest distance is a straight line on the surface of the earth 
   * (therefore with no error allowance for slight surface variations, only with an allowance for
   * a sphericalness in the shape of the earth). It also assumes the earth is spherical.
   * 
   * @param longLat the other point
   * @return the distance (zero or positive)
   */
  public Distance distanceTo(LongLat longLat) {
    Check.notNull(longLat, "longLat");
    double radLong1 = Math.toRadians(longitude);
    double radLong2 = Math.toRadians(longLat.longitude);
    double radLat1 = Math.toRadians(latitude);
    double radLat2 = Math.toRadians(longLat.latitude);
    // Uses the spherical law of cosines. The same point gives 0, and two antipodal points give pi
    // * EARTH_RADIUS_METRES, about 20015 km.
    double aCosInput = Math.sin(radLat1)*Math.sin(radLat2) + 
        Math.cos(radLat1)*Math.cos(radLat2)*Math.cos(radLong1-radLong2);
    double acos = Math.acos(aCosInput);
    // Rounding can push the input just past +1 or -1, where acos returns NaN. It is clamped to 0
    // or PI so that Distance does not reject a NaN value.
    if (Double.isNaN(acos)) {  // Getting NaN results when both the same, which causes an exception further down the line.
      if (aCosInput > 1.0) {
        acos = 0.0;
      }
      else if (aCosInput < -1.0) {
        acos = Math.PI;
      }
    }
    double metres = acos * EARTH_RADIUS_METRES;
    return Distance.metres(metres);
  }
  
  /**
   * A longLat for the given longitude and latitude. 
   * <p>
   * If the longitude is beyond 180 degrees then it will wrap around to the 
   * appropriate positive or negative degree measure.
   * 
   * @param longitude
   * @param latitude
   * @return
   */
  static LongLat withWrappedLongitude(double longitude, double latitude) {
    if (Double.isNaN(longitude)) {
      throw new IllegalArgumentException("NaN longitude not allowed.");
    }
    if (Double.isInfinite(longitude)) {
      throw new IllegalArgumentException("Infinite longitude not allowed.");
    }

    double longitudeToUse;
    // Java's % keeps the sign of the dividend. For example, 190 gives 370 % 360 = 10, which
    // becomes -170, and 540 gives 0, which becomes 180.
    if (longitude > 180.0) {  // Shift everything by 180 degrees, so 180 becomes 0 and 360 becomes 180.
      double remainder = (longitude + 180.0) % 360.0;
      if (remainder == 0.0) {
        longitudeToUse = 180.0;
      }
      else {
        longitudeToUse = remainder - 180.0;
      }
    }
    else if (longitude < -180.0) {
      // Mirrors the branch above: -190 gives -370 % 360 = -10, which becomes 170. A remainder of
      // -0.0 also equals 0.0, so -540 becomes -180.
      double remainder = (longitude - 180.0) % 360.0;
      if (remainder == 0.0) {
        longitudeToUse = -180.0;
      }
      else {
        longitudeToUse = remainder + 180.0;
      }
    }
    else {
      longitudeToUse = longitude;
    }
    
    // Latitude is not wrapped. It is still checked by the constructor, so out-of-range or NaN
    // latitudes throw there.
    return new LongLat(longitudeToUse, latitude);
  }  
  
  /**
   * Capping lets moves past a pole stop at the pole instead of throwing. A NaN latitude passes
   * both tests and is then rejected by the constructor.
   */
  private static LongLat withCappedLatitude(double longitude, double latitude) {
    if (latitude > 90.0) {
      latitude = 90.0;
    }
    else if (latitude < -90.0) {
      latitude = -90;
    }    
    return new LongLat(longitude, latitude);
  }
  
  private double getDeltaLat(Distance distance) {
    Check.notNull(distance);
    // For example, 1000 m gives about 0.008993 degrees. A negative distance moves the point the
    // opposite way.
    return distance.inMetres().value() * DEG_360_OVER_EARTH_CIRCUMFERENCE_METRES;
  }
  
  /**
   * Generate the LongLat a certain distance to the north.
   * 
   * @param distance distance to move north
   * @return the longLat
   * @throws NullPointerException if {@code distance} is {@code null}
   */
  public LongLat north(Distance distance) {
    return withCappedLatitude(longitude, latitude + getDeltaLat(distance));
  }
  
  /**
   * Generate the LongLat a certain distance to the south.
   * 
   * @param distance distance to move south
   * @return the longLat
   * @throws NullPointerException if {@code distance} is {@code null}
   */  
  public LongLat south(Distance distance) {
    return withCappedLatitude(longitude, latitude - getDeltaLat(distance));
  }
  
  private double getDeltaLong(Distance distance) {
    Check.notNull(distance);
    // Dividing by cos(latitude) allows for meridians converging. For example, 1000 m at latitude
    // 60 gives about 0.017986 degrees. Near the poles the result becomes very large, and east()
    // and west() wrap it back into range.
    return distance.inMetres().value() * DEG_360_OVER_EARTH_CIRCUMFERENCE_METRES / 
        Math.cos(Math.toRadians(latitude));
  }
  
  /**
   * Generate the LongLat a certain distance to the east.
   * 
   * @param distance distance to move east
   * @return the longLat
   * @throws NullPointerException if {@code distance} is {@code null}
   */  
  public LongLat east(Distance distance) {
    // Longitude wraps around the antimeridian, while latitude moves in north() and south() are
    // capped.
    return withWrappedLongitude(longitude + getDeltaLong(distance), latitude);
  }

  /**
   * Generate the LongLat a certain distance to the west.
   * 
   * @param distance distance to move west
   * @return the longLat
   * @throws NullPointerException if {@code distance} is {@code null}
   */    
  public LongLat west(Distance distance) {
    return withWrappedLongitude(longitude - getDeltaLong(distance), latitude);
  }  
  
  /**
   * Output of the longitude and latitude in a way that looks OK in logs and console messages.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("LongLat[").append(longitude).append(", ").append(
        latitude).append("]");
    return sb.toString();
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LongLat)) {
      return false;
    }
    LongLat castedObj = (LongLat)o; 
    // Double.compare treats 0.0 and -0.0 as different, which keeps equals consistent with the
    // Double.hashCode() values used below.
    return Double.compare(longitude, castedObj.longitude) == 0 &&
        Double.compare(latitude, castedObj.latitude) == 0;
  }
  
  @Override
  public int hashCode() {
    int hashCode = 17;
    hashCode = 37*hashCode + Double.valueOf(longitude).hashCode(); 
    hashCode = 37*hashCode + Double.valueOf(latitude).hashCode(); 
    return hashCode;
  }
  
  /**
   * Validates the values.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // Deserialization bypasses the constructor, so the range is checked again here. Stored values
    // are already clamped, so no margin is allowed.
    if (Double.isNaN(longitude) || Double.isNaN(latitude) || 
        longitude > 180.0 || longitude < -180.0 || latitude > 90.0 || latitude < -90.0) {
      throw new InvalidObjectException(getExceptionMessage(longitude, latitude));
    }
  }
  
}

package net.fenvonex.api.data;

/**A class specifying the geographic location for a temperature-value
 * monitoring station, used to determine the weather and degree-day values
 * reported for that location.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public abstract class GeographicLocation extends Location {
  
  /**
   * The token is passed unchanged to Location, which checks it.
   */
  protected GeographicLocation(Object token) {
    super(token);
  }
  
}

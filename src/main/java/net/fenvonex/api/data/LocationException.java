package net.fenvonex.api.data;

import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.RequestFailureException;

/**An exception thrown by the fenvonex.net API due to issues with the
 * location in the request.  For example, thrown if the location is not
 * supported.
 */
public final class LocationException extends RequestFailureException {
  private static final long serialVersionUID = -8856051612473045658L;
  
  /**
   * Package-private. Code outside this package obtains instances through
   * Location._newLocationException.
   */
  LocationException(FailureResponse failureResponse) {
    super(failureResponse);
  }
  
  /**
   * A prefix match, so any failure code that begins with the given text counts, including longer,
   * more specific codes.
   */
  private final boolean checkCode(String code) {
    return failure().code().startsWith(code);
  }

  /**Returns {@code true} if this is an exception due to the location
   * ({@link Location}) not being recognized.
   * @return {@code true} if this is an exception due to the location not being
   *   recognized.
   */
  public boolean isDueToLocationNotRecognized() {
    return checkCode("LocationNotRecognized");
  }

  /**Returns {@code true} if this is an exception due to the location not being
   * supported.
   * @return {@code true} if this is an exception due to the location not being
   *   supported.
   */
  public boolean isDueToLocationNotSupported() {
    return checkCode("LocationNotSupported");
  }
  
}

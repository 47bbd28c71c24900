package net.fenvonex.api.data;

import net.fenvonex.api.Failure;

/**Thrown when you ask a {@link DataSets} for the data of a {@link DataSpec}
 * that the API could not supply, e.g. because the source weather station has
 * too little data for it.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public final class SourceDataException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Package-private. Code outside this package obtains instances through
   * Location._newSourceDataException.
   */
  SourceDataException(Failure failure) {
    super(failure.code() + ": " + failure.message());
  }

}

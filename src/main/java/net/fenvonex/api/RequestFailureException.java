package net.fenvonex.api;

/**Thrown when the API fails a request, with the {@link Failure} that it gave.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public class RequestFailureException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final FailureResponse failureResponse;

  /**
   * failureResponse may be null only for subclasses that are never thrown (they extend this class
   * just to reach _create).
   */
  protected RequestFailureException(FailureResponse failureResponse) {
    super(failureResponse == null ? null
        : failureResponse.failure().code() + ": "
            + failureResponse.failure().message());
    this.failureResponse = failureResponse;
  }

  protected Failure failure() {
    return failureResponse.failure();
  }

  protected static RequestFailureException _create(
      FailureResponse failureResponse) {
    if (failureResponse == null) {
      throw new NullPointerException("failureResponse cannot be null.");
    }
    return new RequestFailureException(failureResponse);
  }

}

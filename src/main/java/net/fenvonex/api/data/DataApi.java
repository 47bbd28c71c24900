package net.fenvonex.api.data;

import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.Request;
import net.fenvonex.api.RequestFailureException;
import net.fenvonex.api.RequestProcessor;
import net.fenvonex.api.Response;

/**Sends requests for data and information about a {@link Location} through
 * the {@link RequestProcessor} you give its constructor, and returns the
 * results as response objects.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public final class DataApi {

  private final RequestProcessor requestProcessor;

  public DataApi(RequestProcessor requestProcessor) {
    Check.notNull(requestProcessor, "requestProcessor");
    this.requestProcessor = requestProcessor;
  }

  /**
   * Extends RequestFailureException only to reach its protected _create; it is never
   * instantiated.
   */
  private static final class Inner extends RequestFailureException {
    private static final long serialVersionUID = 1L;

    private Inner() {
      super(null);
    }

    /**
     * A null response or one of the wrong type throws IllegalStateException. A FailureResponse
     * becomes an exception instead of being returned: LocationException for codes starting with
     * "Location", RequestFailureException for the rest.
     */
    private static Response checkAndGet(RequestProcessor requestProcessor,
        Request request, Class<? extends Response> expectedResponseType) {
      Check.notNull(request, "request");
      Response response = requestProcessor.process(request);
      if (response == null)
        throw new IllegalStateException("RequestProcessor cannot return a null"
            + " Response for a Request of type " + request.getClass().getName());
      if (response instanceof FailureResponse) {
        FailureResponse failureResponse = (FailureResponse) response;
        if (failureResponse.failure().code().startsWith("Location"))
          throw new LocationException(failureResponse);
        throw RequestFailureException._create(failureResponse);
      } else if (!expectedResponseType.isInstance(response)) {
        throw new IllegalStateException("For a request of type "
            + request.getClass().getName() + ", the RequestProcessor should"
            + " return a Response of type " + expectedResponseType.getName()
            + ", not " + response.getClass().getName());
      }
      return response;
    }
  }

  /**Returns the data that the request asks for.
   * @param request The request.
   * @return The data that the request asks for. A {@link DataSpec} that the
   *   API could not supply makes {@link DataSets#get(DataSpec)} throw a
   *   {@link SourceDataException}.
   * @throws LocationException If the API fails the request because of its
   *   location (e.g. not recognized or not supported).
   * @throws RequestFailureException If the API fails the request for another
   *   reason (e.g. the rate limit).
   * @throws net.fenvonex.api.TransportException If the request or its
   *   response cannot be carried between this client and the API.
   */
  public LocationDataResponse getLocationData(LocationDataRequest request) {
    return (LocationDataResponse) Inner.checkAndGet(
        this.requestProcessor, request, LocationDataResponse.class);
  }

  /**Returns information about the request's location (e.g. the station that
   * would be used), without the data.
   * @param request The request.
   * @return Information about the request's location.
   * @throws LocationException If the API fails the request because of its
   *   location (e.g. not recognized or not supported).
   * @throws RequestFailureException If the API fails the request for another
   *   reason (e.g. the rate limit).
   * @throws net.fenvonex.api.TransportException If the request or its
   *   response cannot be carried between this client and the API.
   */
  public LocationInfoResponse getLocationInfo(LocationInfoRequest request) {
    return (LocationInfoResponse) Inner.checkAndGet(
        this.requestProcessor, request, LocationInfoResponse.class);
  }

}

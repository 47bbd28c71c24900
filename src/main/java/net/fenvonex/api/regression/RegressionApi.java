package net.fenvonex.api.regression;

import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.Request;
import net.fenvonex.api.RequestFailureException;
import net.fenvonex.api.RequestProcessor;
import net.fenvonex.api.Response;

/*
 * The RegressionApi class forwards requests of type RegressionRequest to the
 * RequestProcessor you provide to its constructor, and returns the results as
 * RegressionResponse objects.
 */
public final class RegressionApi {
	private final RequestProcessor requestProcessor;
	
	public RegressionApi(RequestProcessor requestProcessor) {
		Check.notNull(requestProcessor, "requestProcessor");
		
		this.requestProcessor = requestProcessor;
	}
	
	private static final class Inner extends RequestFailureException {
		private static final long serialVersionUID = -3118196636811807115L;

		Inner() {
			super(null);
		}

		/**
		 * A null response or one of the wrong type throws IllegalStateException. A FailureResponse
		 * becomes an exception instead of being returned. Codes starting with "Location" get their
		 * own exception type.
		 */
		private static Response checkAndGet(RequestProcessor requestProcessor, Request request, Class<? extends Response> expectedResponseType) {
			Check.notNull(request, "request");
			
			// The request is passed straight through, and the processor decides what response
			// comes back.
			Response response = requestProcessor.process(request);
			if(response == null)
				throw new IllegalStateException("RequestProcessor cannot return a null Response for a Request of type " + request.getClass().getName());

			if(response instanceof FailureResponse) {
				FailureResponse failureResponse = (FailureResponse) response;
				String code = failureResponse.failure().code();

				if(code.startsWith("Location"))
					throw Access.newLocationException(failureResponse);

				throw RequestFailureException._create(failureResponse);
			} else if(!expectedResponseType.isAssignableFrom(response.getClass()))
				throw new IllegalStateException(
					new StringBuilder().append("For a request of type ").append(request.getClass().getName()).append(", the RequestProcessor ")
						.append("should return a Response of type ").append(expectedResponseType.getName())
						.append(", not ").append(response.getClass().getName()).toString()
				);

			return response;
		}
	}

	/*
	 * Returns the result of running the regressions specified in the given request.
	 * If the request fails, this method throws a RequestFailureException.
	 */
	public RegressionResponse runRegressions(RegressionRequest request) {
		// The cast cannot fail because checkAndGet has already checked the response type against
		// RegressionResponse.class.
		return (RegressionResponse) Inner.checkAndGet(this.requestProcessor, request, RegressionResponse.class);
	}
}

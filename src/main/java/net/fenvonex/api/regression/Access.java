package net.fenvonex.api.regression;

import net.fenvonex.api.FailureResponse;
import net.fenvonex.api.data.Location;
import net.fenvonex.api.data.LocationException;

/*
 * Extends Location only to reach its protected static helpers, the same trick StringUtil uses
 * with Request. It is abstract and never instantiated.
 */
abstract class Access extends Location {
	private Access() {
		super(null); // Constructor will never be called.
	}

	static LocationException newLocationException(FailureResponse failureResponse) {
		return _newLocationException(failureResponse);
	}

	static String getValidStationId(String stationId) {
		return _getValidStationId(stationId, false);
	}
}

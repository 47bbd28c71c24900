package net.fenvonex.api.data;

/**
 * <p>Thrown when a data set cannot be transformed into the breakdown asked for, e.g. because the
 * data is not contiguous or does not line up with the target breakdown.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public class DataTransformException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	DataTransformException(String message) {
		super(message);
	}

}

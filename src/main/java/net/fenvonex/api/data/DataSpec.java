package net.fenvonex.api.data;

import java.io.Serializable;

/**
 * <p>Specifies one set of data to fetch: at present a {@link DatedDataSpec}.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public abstract class DataSpec implements Serializable {

	private static final long serialVersionUID = 1L;

	DataSpec() {
	}

	abstract boolean _equalsDataSpec(DataSpec dataSpec);

	abstract int _hashCodeImpl();

	/**
	 * Final, so every subclass defines equality in _equalsDataSpec and keeps _hashCodeImpl
	 * consistent with it.
	 */
	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DataSpec)) {
			return false;
		}
		return _equalsDataSpec((DataSpec) o);
	}

	@Override
	public final int hashCode() {
		return _hashCodeImpl();
	}

}

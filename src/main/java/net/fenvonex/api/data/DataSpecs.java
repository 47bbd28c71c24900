package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <p>The ordered set of {@link DataSpec}s that a request asks for.  A spec given more than once
 * is kept once, at its first position.</p>
 *
 * <p>Instances of this class are immutable.  This class is part of the "public-facing" API for
 * the fenvonex.net online service.</p>
 */
public final class DataSpecs implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataSpec[] specs;

	public DataSpecs(DataSpec... dataSpecs) {
		this(dataSpecs == null ? null : Arrays.asList(dataSpecs));
	}

	public DataSpecs(Iterable<? extends DataSpec> dataSpecs) {
		Check.notNull(dataSpecs, "dataSpecs");
		Set<DataSpec> set = new LinkedHashSet<DataSpec>();
		int index = 0;
		for (DataSpec spec : dataSpecs) {
			if (spec == null) {
				throw new NullPointerException("dataSpecs cannot contain null (index " + index + ").");
			}
			set.add(spec);
			index++;
		}
		this.specs = set.toArray(new DataSpec[set.size()]);
	}

	/**
	 * Gets the number of specs in this set.
	 *
	 * @return the number of specs in this set.
	 */
	public int count() {
		return this.specs.length;
	}

	/**
	 * Gets the spec at the given index.
	 *
	 * @param index the index, from 0 to {@link #count()} - 1.
	 * @return the spec at the given index.
	 * @throws IndexOutOfBoundsException if the index is out of range.
	 */
	public DataSpec get(int index) {
		return this.specs[index];
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DataSpecs)) {
			return false;
		}
		return Arrays.equals(this.specs, ((DataSpecs) o).specs);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.specs);
	}

	@Override
	public String toString() {
		return "DataSpecs" + Arrays.toString(this.specs);
	}

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final DataSpec[] specs;

		SerializationProxy(DataSpecs s) {
			this.specs = s.specs;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new DataSpecs(specs);
			} catch (RuntimeException e) {
				throw new InvalidObjectException(e.getMessage());
			}
		}
	}

	private Object writeReplace() {
		return new SerializationProxy(this);
	}

	private void readObject(ObjectInputStream s) throws InvalidObjectException {
		throw new InvalidObjectException("Proxy required");
	}

}

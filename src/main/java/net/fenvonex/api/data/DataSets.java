package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fenvonex.api.Failure;

/**
 * <p>The results of a {@link LocationDataRequest}: for each {@link DataSpec} of the request,
 * either its {@link DataSet} or the {@link Failure} that the API gave for it.</p>
 *
 * <p><strong>Note:</strong> instances are created with {@link Builder}.  Instances of this class
 * are immutable.  This class is part of the "public-facing" API for the fenvonex.net online
 * service.</p>
 */
public final class DataSets implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * In the order the results were added. Each value is a DataSet or a Failure.
	 */
	private final Map<DataSpec, Object> results;

	private DataSets(Map<DataSpec, Object> fixedResults) {
		this.results = fixedResults;
	}

	/**
	 * Gets the data set for the given spec.
	 *
	 * @param dataSpec a spec of the request that these results are for.
	 * @return the data set for <code>dataSpec</code>.
	 * @throws SourceDataException if the API could not supply data for <code>dataSpec</code>.
	 * @throws IllegalArgumentException if <code>dataSpec</code> was not part of the request.
	 */
	public DataSet get(DataSpec dataSpec) throws SourceDataException {
		Check.notNull(dataSpec, "dataSpec");
		Object result = this.results.get(dataSpec);
		if (result == null) {
			throw new IllegalArgumentException("There is no result for " + dataSpec
					+ ", which was not part of the request.");
		} else if (result instanceof Failure) {
			throw new SourceDataException((Failure) result);
		}
		return (DataSet) result;
	}

	/**
	 * Gets the dated data set for the given spec.
	 *
	 * @param dataSpec a spec of the request that these results are for.
	 * @return the dated data set for <code>dataSpec</code>.
	 * @throws SourceDataException if the API could not supply data for <code>dataSpec</code>.
	 * @throws IllegalArgumentException if <code>dataSpec</code> was not part of the request.
	 */
	public DatedDataSet getDated(DatedDataSpec dataSpec) throws SourceDataException {
		return (DatedDataSet) get(dataSpec);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DataSets)) {
			return false;
		}
		return this.results.equals(((DataSets) o).results);
	}

	@Override
	public int hashCode() {
		return this.results.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DataSets[");
		boolean first = true;
		for (Map.Entry<DataSpec, Object> e : this.results.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(e.getKey()).append(" -> ").append(e.getValue());
		}
		return sb.append("]").toString();
	}

	/**
	 * A builder of {@link DataSets} objects.  Each spec may be given one result: a data set
	 * (which must be a {@link DatedDataSet} for a {@link DatedDataSpec}) or a failure.
	 */
	public static final class Builder {
		private final Map<DataSpec, Object> results = new LinkedHashMap<DataSpec, Object>();

		public Builder() {
		}

		public Builder add(DataSpec dataSpec, DataSet dataSet) {
			Check.notNull(dataSet, "dataSet");
			if (dataSpec instanceof DatedDataSpec && !(dataSet instanceof DatedDataSet)) {
				throw new IllegalArgumentException("The DataSet for a DatedDataSpec must be a DatedDataSet, not a "
						+ dataSet.getClass().getName() + ".");
			}
			return put(dataSpec, dataSet);
		}

		public Builder addFailure(DataSpec dataSpec, Failure failure) {
			Check.notNull(failure, "failure");
			return put(dataSpec, failure);
		}

		private Builder put(DataSpec dataSpec, Object result) {
			Check.notNull(dataSpec, "dataSpec");
			synchronized (results) {
				if (results.containsKey(dataSpec)) {
					throw new IllegalArgumentException("There is already a result for " + dataSpec + ".");
				}
				results.put(dataSpec, result);
			}
			return this;
		}

		/**
		 * Copies the results, so the builder can be used again.
		 */
		public DataSets build() {
			synchronized (results) {
				return new DataSets(new LinkedHashMap<DataSpec, Object>(results));
			}
		}
	}

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final DataSpec[] specs;
		private final Object[] results;

		SerializationProxy(DataSets s) {
			this.specs = s.results.keySet().toArray(new DataSpec[0]);
			this.results = s.results.values().toArray();
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				if (specs.length != results.length) {
					throw new IllegalArgumentException("Specs and results do not match up.");
				}
				Builder builder = new Builder();
				for (int i = 0; i < specs.length; i++) {
					if (results[i] instanceof Failure) {
						builder.addFailure(specs[i], (Failure) results[i]);
					} else {
						// A result of another type fails the cast and is reported below.
						builder.add(specs[i], (DataSet) results[i]);
					}
				}
				return builder.build();
			} catch (RuntimeException e) {
				throw new InvalidObjectException(String.valueOf(e.getMessage()));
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

package net.fenvonex.api.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * <p>A data specification for dated data types, combining a
 * {@link Calculation} and a {@link DatedBreakdown}.</p>
 *
 * @see AverageDataSpec
 */
public final class DatedDataSpec extends DataSpec implements Serializable {

	private static final long serialVersionUID = -5077084869657856619L;

	private final Calculation calculation;
	private final DatedBreakdown breakdown;

	/**
	 * Creates a dated data spec given the calculation and breakdown making up the spec.
	 *
	 * @param calculation the calculation part of the spec.
	 * @param datedBreakdown the breakdown part of the spec.
	 * @throws NullPointerException if calculation or datedBreakdown is null.
	 */
	public DatedDataSpec(Calculation calculation, DatedBreakdown datedBreakdown) {
		// Both are checked before assignment, so equals, hashCode and toString use the fields
		// without null checks.
		Check.notNull(calculation, "calculation");
		Check.notNull(datedBreakdown, "datedBreakdown");

		this.calculation = calculation;
		this.breakdown = datedBreakdown;
	}

	/**
	 * Gets the calculation part of this dated data spec, as specified on construction.
	 *
	 * @return the calculation part of this dated data spec.
	 */
	public Calculation calculation() {
		return this.calculation;
	}

	/**
	 * Gets the breakdown part of this dated data spec, as specified on construction.
	 *
	 * @return the breakdown part of this dated data spec.
	 */
	public DatedBreakdown breakdown() {
		return this.breakdown;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean _equalsDataSpec(DataSpec dataSpec) {
		// Only another DatedDataSpec with an equal calculation and breakdown matches.
		if (!(dataSpec instanceof DatedDataSpec)) {
			return false;
		} else {
			DatedDataSpec castedObj = (DatedDataSpec) dataSpec;
			return (this.calculation.equals(castedObj.calculation) &&
					this.breakdown.equals(castedObj.breakdown));
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	int _hashCodeImpl() {
		int hashCode = 17;
		// Breakdown is combined before calculation; changing the order changes every hash value.
		hashCode = 31 * hashCode + breakdown.hashCode();
		hashCode = 31 * hashCode + calculation.hashCode();
		return hashCode;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "DatedDataSpec[" + this.calculation + ", " + this.breakdown + "]";
	}

	/**
	 * Deserialization bypasses the constructor, so its null checks are repeated here.
	 */
	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		s.defaultReadObject();
		Check.notNullRead(this.calculation, "calculation", DatedDataSpec.class);
		Check.notNullRead(this.breakdown, "breakdown", DatedDataSpec.class);
	}

}

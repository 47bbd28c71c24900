package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.time.DayRange;

/**
 * <p>A breakdown into averages: the average of each calendar month, and of the whole year, over
 * the full calendar years within a {@link Period}.</p>
 *
 * <p>This class is part of the "public-facing" API for the fenvonex.net online service.</p>
 */
public final class AverageBreakdown extends Breakdown implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Period period;

	private AverageBreakdown(Period period) {
		Check.notNull(period, "period");
		this.period = period;
	}

	/**
	 * Creates an {@code AverageBreakdown} over the full calendar years (1 January to 31 December)
	 * within <code>period</code>.
	 *
	 * @param period the {@link Period}, which cannot be {@code null}.
	 * @return the breakdown.
	 */
	public static AverageBreakdown fullYears(Period period) {
		return new AverageBreakdown(period);
	}

	/**
	 * The range of the full calendar years, the same as a {@link YearlyBreakdown} over the same
	 * period gives.
	 */
	@Override
	public DayRange getFullRangeOrNull(DayRange availableDataRange) {
		return new YearlyBreakdown(this.period).getFullRangeOrNull(availableDataRange);
	}

	@Override
	protected boolean _equalsBreakdown(Breakdown b) {
		return (b instanceof AverageBreakdown) && this.period.equals(((AverageBreakdown) b).period);
	}

	@Override
	protected int _hashCodeImpl() {
		return 31 * 19 + this.period.hashCode();
	}

	@Override
	public String toString() {
		return "AverageBreakdown[fullYears, " + this.period + "]";
	}

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final Period period;

		SerializationProxy(AverageBreakdown b) {
			this.period = b.period;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				return new AverageBreakdown(period);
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

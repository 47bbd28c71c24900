package net.fenvonex.api.data;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

import net.fenvonex.time.Day;
import net.fenvonex.time.DayRange;

/**
 * <p>A read-only set of average values: one for each calendar month and one for the whole year,
 * averaged over the years from {@link #firstYear()} to {@link #lastYear()}.</p>
 *
 * <p><strong>Note:</strong> instances are created with {@link Builder}, or with
 * {@link DatedDataSet#transformToAverage(AverageBreakdown)}.</p>
 */
public final class AverageDataSet extends DataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Index 0 is January. */
	private final DataValue[] monthlyAverages;
	private final DataValue annualAverage;
	private final int firstYear;
	private final int lastYear;

	private AverageDataSet(DataValue[] fixedMonthlyAverages, DataValue annualAverage, int firstYear, int lastYear) {
		this.monthlyAverages = fixedMonthlyAverages;
		this.annualAverage = annualAverage;
		this.firstYear = firstYear;
		this.lastYear = lastYear;
	}

	/**
	 * Gets the average for the given month.
	 *
	 * @param monthOfYear the month, 1 (January) to 12 (December).
	 * @return the average for the given month.
	 * @throws IllegalArgumentException if <code>monthOfYear</code> is not between 1 and 12.
	 */
	public DataValue monthlyAverage(int monthOfYear) {
		return this.monthlyAverages[checkMonth(monthOfYear) - 1];
	}

	/**
	 * Gets the average for a whole year, the sum of the monthly averages.
	 *
	 * @return the average for a whole year.
	 */
	public DataValue annualAverage() {
		return this.annualAverage;
	}

	public int firstYear() {
		return this.firstYear;
	}

	public int lastYear() {
		return this.lastYear;
	}

	/**
	 * {@inheritDoc}  This is the percentage estimated of the annual average.
	 */
	@Override
	public double percentageEstimated() {
		return this.annualAverage.percentageEstimated();
	}

	/**
	 * Gets the calendar years that the averages cover, from 1 January of {@link #firstYear()} to 31
	 * December of {@link #lastYear()}.
	 */
	@Override
	public DayRange fullRange() {
		return new DayRange(Day.of(this.firstYear, 1, 1), Day.of(this.lastYear, 12, 31));
	}

	private static int checkMonth(int monthOfYear) {
		if (monthOfYear < 1 || monthOfYear > 12) {
			throw new IllegalArgumentException("monthOfYear (" + monthOfYear + ") must be between 1 and 12.");
		}
		return monthOfYear;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof AverageDataSet)) {
			return false;
		}
		AverageDataSet s = (AverageDataSet) o;
		return this.firstYear == s.firstYear && this.lastYear == s.lastYear
				&& this.annualAverage.equals(s.annualAverage)
				&& Arrays.equals(this.monthlyAverages, s.monthlyAverages);
	}

	@Override
	public int hashCode() {
		int hashCode = 17;
		hashCode = 31 * hashCode + this.firstYear;
		hashCode = 31 * hashCode + this.lastYear;
		hashCode = 31 * hashCode + this.annualAverage.hashCode();
		hashCode = 31 * hashCode + Arrays.hashCode(this.monthlyAverages);
		return hashCode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("AverageDataSet[");
		sb.append(this.firstYear);
		if (this.lastYear != this.firstYear) {
			sb.append("-").append(this.lastYear);
		}
		sb.append(", annual ").append(this.annualAverage).append(", monthly ")
				.append(Arrays.toString(this.monthlyAverages)).append("]");
		return sb.toString();
	}

	/**
	 * A builder of {@link AverageDataSet} objects.  Every month, the annual average and both
	 * years must be set before {@link #build()}.
	 */
	public static final class Builder {
		private final DataValue[] monthlyAverages = new DataValue[12];
		private DataValue annualAverage;
		private Integer firstYear;
		private Integer lastYear;

		public Builder() {
		}

		public Builder setMonthlyAverage(int monthOfYear, DataValue average) {
			Check.notNull(average, "average");
			this.monthlyAverages[checkMonth(monthOfYear) - 1] = average;
			return this;
		}

		public Builder setAnnualAverage(DataValue average) {
			Check.notNull(average, "average");
			this.annualAverage = average;
			return this;
		}

		public Builder setFirstYear(int firstYear) {
			this.firstYear = firstYear;
			return this;
		}

		public Builder setLastYear(int lastYear) {
			this.lastYear = lastYear;
			return this;
		}

		/**
		 * @throws IllegalStateException if a value is missing, a year is outside 1 to 9999, or the
		 *         last year is before the first.
		 */
		public AverageDataSet build() {
			for (int i = 0; i < 12; i++) {
				Check.notNullBuild(this.monthlyAverages[i], "monthly average for month " + (i + 1));
			}
			Check.notNullBuild(this.annualAverage, "annual average");
			Check.notNullBuild(this.firstYear, "first year");
			Check.notNullBuild(this.lastYear, "last year");
			if (this.firstYear < 1 || this.lastYear > 9999 || this.lastYear < this.firstYear) {
				throw new IllegalStateException("The years (" + this.firstYear + " to " + this.lastYear
						+ ") must be from 1 to 9999, the last not before the first.");
			}
			return new AverageDataSet(this.monthlyAverages.clone(), this.annualAverage, this.firstYear, this.lastYear);
		}
	}

	private static final class SerializationProxy implements Serializable {
		private static final long serialVersionUID = 1L;

		private final DataValue[] monthlyAverages;
		private final DataValue annualAverage;
		private final int firstYear;
		private final int lastYear;

		SerializationProxy(AverageDataSet s) {
			this.monthlyAverages = s.monthlyAverages;
			this.annualAverage = s.annualAverage;
			this.firstYear = s.firstYear;
			this.lastYear = s.lastYear;
		}

		private Object readResolve() throws InvalidObjectException {
			try {
				Builder builder = new Builder().setAnnualAverage(annualAverage).setFirstYear(firstYear).setLastYear(lastYear);
				if (monthlyAverages.length != 12) {
					throw new IllegalArgumentException("There must be 12 monthly averages.");
				}
				for (int i = 0; i < 12; i++) {
					builder.setMonthlyAverage(i + 1, monthlyAverages[i]);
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

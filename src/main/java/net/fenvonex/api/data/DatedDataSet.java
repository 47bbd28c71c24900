package net.fenvonex.api.data;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.DayRanges;
import net.fenvonex.time.MaybeEmptyDayRanges;
import net.fenvonex.time.StartOfYear;

/**
 * <p>A read-only set of serial values, each with a start and end date,
 * and associated percentage estimated.
 *
 * <p><strong>Note:</strong> instances are created with {@link Builder}.
 *
 * @see DatedDataValue
 * @see DatedBreakdown
 */
public final class DatedDataSet extends DataSet implements Serializable {

	private static final long serialVersionUID = -9178493598077485484L;

	/**
	 * Keys passed to the cached comparable to ask which property holds.
	 */
	private static final Character CONTIGUOUS = new Character('c');
	private static final Character WEEKLY = new Character('w');
	private static final Character MONTHLY = new Character('m');
	private static final Character YEARLY = new Character('y');

	private final double percentageEstimated;
	private final DatedDataValue[] values;

	/**
	 * Zero means not yet computed, so a set whose hash really is 0 recomputes it on every call.
	 * Being transient, it is recomputed after deserialization.
	 */
	private transient int cachedHashCode;
	/**
	 * Built lazily by getContiguousCacheResult; being transient, it is rebuilt after
	 * deserialization.
	 */
	private transient Comparable<Character> contiguousComparable;

	private static final String NON_CONTIGUOUS_TRANSFORM_MESSAGE = "This DatedDataSet is not contiguous.  You need contiguous " +
			"data (daily data is best) for transformation into different breakdowns.";

	/**
	 * Extends DayRanges so that its nested Calc type can be used here. The adapter tells Calc how
	 * to read the days of a DatedDataValue.
	 */
	private static abstract class CalcAccess extends DayRanges {
		static final Calc<DatedDataValue> calc = new Calc<DatedDataValue>() {

			@Override
			protected Day getFirstDay(DatedDataValue v) {
				return v.firstDay();
			}

			@Override
			protected Day getLastDay(DatedDataValue v) {
				return v.lastDay();
			}

			@Override
			protected DayRange getDayRange(DatedDataValue v) {
				return v.dayRange();
			}

			@Override
			protected DatedDataValue[] newArray(int length) {
				return new DatedDataValue[length];
			}

		};

		CalcAccess() {
			super(false);
		}

		static boolean isContiguousDaily(DatedDataValue[] array) {
			return calc.isContiguousDaily(array);
		}

		static boolean isContiguousDaily(DatedDataValue[] array, DayRange fullRange) {
			return calc.isContiguousDaily(array, fullRange);
		}

		static boolean isDefinitelyNotContiguousWeekly(DatedDataValue[] array, DayRange fullRange) {
			return calc.isDefinitelyNotContiguousWeekly(array, fullRange);
		}

		static boolean isDefinitelyNotContiguousMonthly(DatedDataValue[] array, DayRange fullRange) {
			return calc.isDefinitelyNotContiguousMonthly(array, fullRange);
		}

		static boolean isDefinitelyNotContiguousYearly(DatedDataValue[] array, DayRange fullRange) {
			return calc.isDefinitelyNotContiguousYearly(array, fullRange);
		}

		static Comparable<Character> newContiguousCacheComparable(DatedDataValue[] array) {
			return calc.newContiguousCacheComparable(array);
		}

	}

	/**
	 * The array is kept as given, not copied. build() passes a fresh array from toArray, and
	 * getValues() hands out clones, so nothing modifies it afterwards.
	 */
	private DatedDataSet(double percentageEstimated, DatedDataValue[] fixedValues) {
		this.percentageEstimated = percentageEstimated;
		this.values = fixedValues;
	}

	/**
	 * The comparable is built once from the values and then answers every cached property; a
	 * non-zero compareTo against a code means the property holds. The field is written without
	 * locking, so two threads may each build one, but both come from the same array, which nothing
	 * here changes after construction.
	 */
	private boolean getContiguousCacheResult(Character code) {
		Comparable<Character> comparable = this.contiguousComparable;
		if (comparable == null) {
			this.contiguousComparable = comparable = CalcAccess.newContiguousCacheComparable(this.values);
		}
		return comparable.compareTo(code) != 0;
	}

	/**
	 * Gets the percentage of these dated values that was estimated.
	 *
	 * @return the percentage of these dated values that was estimated.
	 */
	@Override
	public double percentageEstimated() {
		return this.percentageEstimated;
	}

	/**
	 * Gets the number of values in this dataset, equivalent to the length of the array returned by {@link #getValues()}.
	 *
	 * @return the number of values in this dataset.
	 */
	public int valueCount() {
		return this.values.length;
	}

	/**
	 * Gets the value at a particular index.
	 *
	 * @param index the index
	 * @return the value at the given index.
	 */
	public DatedDataValue valueAt(int index) {
		return this.values[index];
	}

	/**
	 * Gets all values in this dataset.  Note that a clone of the internal array is returned
	 * so modifying the result will have no impact on this dataset.
	 *
	 * @return all values in this dataset.
	 */
	public DatedDataValue[] getValues() {
		return this.values.clone();
	}

	/**
	 * Gets the range of days covered by this dataset.
	 *
	 * @return the range of days covered by this dataset.
	 */
	@Override
	public DayRange fullRange() {
		// Relies on values being non-empty and chronological, which build() and readObject() both
		// enforce.
		return new DayRange(this.values[0].firstDay(), this.values[this.values.length - 1].lastDay());
	}

	/**
	 * Gets a value indicating whether this dated dataset is contiguous, that is whether
	 * each day has 1 dated dataset covering it.  Note that for performance reasons this
	 * result is cached on the first request for any of: {@link #isContiguous()},
	 * {@link #isWeeklyData()}, {@link #isMonthlyData()}, {@link #isYearlyData()}.
	 *
	 * @return a value indicating whether this dated dataset is contiguous.
	 */
	public boolean isContiguous() {
		return this.getContiguousCacheResult(CONTIGUOUS);
	}

	/**
	 * Gets a value indicating whether this dated dataset is probably daily data,
	 * that is whether it is contiguous and each DatedDataValue object covers exactly one
	 * day.
	 *
	 * @return a value indicating whether this dated dataset is probably daily data.
	 */
	public boolean isDailyData() {
		return CalcAccess.isContiguousDaily(this.values);
	}

	/**
	 * Gets a value indicating whether this dated dataset is probably weekly data,
	 * that is whether it is contiguous and each DatedDataValue object covers exactly
	 * one week.
	 *
	 * @return a value indicating whether this dated dataset is probably weekly data.
	 */
	public boolean isWeeklyData() {
		return this.getContiguousCacheResult(WEEKLY);
	}

	/**
	 * Gets a value indicating whether this dated dataset is probably monthly data,
	 * that is whether it is contiguous and each DatedDataValue object covers exactly
	 * one calendar month.
	 *
	 * @return a value indicating whether this dated dataset is probably monthly data.
	 */
	public boolean isMonthlyData() {
		return this.getContiguousCacheResult(MONTHLY);
	}

	/**
	 * Gets a value indicating whether this dated dataset is probably yearly data,
	 * that is whether it is contiguous and each DatedDataValue object covers exactly
	 * one year.
	 *
	 * @return a value indicating whether this dated dataset is probably yearly data.
	 */
	public boolean isYearlyData() {
		return this.getContiguousCacheResult(YEARLY);
	}

	private static abstract class ProbableRegularStrategy {
		final DayRange fullRange;
		final DayRanges breakdownRanges;
		final Breakdown targetBreakdown;

		ProbableRegularStrategy(DayRange fullRange, DatedBreakdown targetBreakdown) {
			MaybeEmptyDayRanges ranges = targetBreakdown.toDayRanges(fullRange);
			// A breakdown with no ranges inside fullRange leaves nothing to transform to.
			if (ranges.isEmpty()) {
				throw new DataTransformException(getIncompatiblePeriodMessage(targetBreakdown, fullRange));
			}
			this.fullRange = fullRange;
			this.breakdownRanges = ranges.notEmpty();
			this.targetBreakdown = targetBreakdown;
		}

		/**
		 * There is no emptiness check here; the caller passes ranges that have already been
		 * through notEmpty().
		 */
		ProbableRegularStrategy(DayRange fullRange, AverageBreakdown targetBreakdown, DayRanges breakdownRanges) {
			this.fullRange = fullRange;
			this.breakdownRanges = breakdownRanges;
			this.targetBreakdown = targetBreakdown;
		}

		abstract void checkRegular(DayRange range);

	}

	private static final class ProbableWeeklyStrategy extends ProbableRegularStrategy {
		private final DayOfWeek firstDayOfWeek;

		ProbableWeeklyStrategy(DayRange fullRange, DatedBreakdown targetBreakdown) {
			super(fullRange, targetBreakdown);

			this.firstDayOfWeek = fullRange.first().dayOfWeek();

			// The first day of the data and the first target week must fall on the same weekday,
			// otherwise the weeks cannot line up.
			if (!this.firstDayOfWeek.equals(this.breakdownRanges.get(0).first().dayOfWeek())) {
				throw new DataTransformException("This DatedDataSet has " + this.firstDayOfWeek +
						" as the first day of the week, which does not match that of targetBreakdown (" +
						targetBreakdown + "), and consequently this transform is not possible.");
			}
		}

		@Override
		void checkRegular(DayRange range) {
			if (range.dayCount() != 7) {
				throw new DataTransformException(
						"This DatedDataSet looks a little like weekly data (which can be transformed " +
						"into a weekly breakdown so long as the first day of the week is the same)..." +
						"  But actually it is not regular weekly data - it contains a DatedDataValue " +
						"covering " + range + " (i.e. not 7 days).  Consequently it cannot be " +
						"transformed to the target weekly breakdown.");
			}
		}

	}

	private static final class ProbableMonthlyStrategy extends ProbableRegularStrategy {
		/**
		 * This initializer runs after the superclass constructor returns, so fullRange and
		 * breakdownRanges are already set when it reads them. A mismatched day of month makes
		 * construction throw.
		 */
		private final int firstDayOfMonth = this.getFirstDayOfMonth();

		private int getFirstDayOfMonth() {
			int firstDayOfMonth = this.fullRange.first().dayOfMonth();
			if (firstDayOfMonth != this.breakdownRanges.get(0).first().dayOfMonth()) {
				throw new DataTransformException("This DatedDataSet has " + firstDayOfMonth +
						" as the first day of the month, which does not match that of targetBreakdown (" +
						this.targetBreakdown + "), and consequently this transform is not possible.");
			}
			return firstDayOfMonth;
		}

		ProbableMonthlyStrategy(DayRange fullRange, DatedBreakdown targetBreakdown) {
			super(fullRange, targetBreakdown);
		}

		ProbableMonthlyStrategy(DayRange fullRange, AverageBreakdown targetBreakdown, DayRanges breakdownRanges) {
			super(fullRange, targetBreakdown, breakdownRanges);
		}

		@Override
		void checkRegular(DayRange range) {
			// A range is regular when it starts on the expected day of the month and the day after
			// it ends falls on that day too. With 1 as the first day, 1 to 31 January passes
			// because 1 February follows.
			if (range.first().dayOfMonth() != this.firstDayOfMonth
					|| range.last().next().dayOfMonth() != this.firstDayOfMonth) {
				throw new DataTransformException("This DatedDataSet looks a little like monthly data (which " +
						"can be transformed into a monthly breakdown so long as the first day of the " +
						"month is the same)...  But actually it is not regular monthly data - it " +
						"contains " + range + " which doesn't match up.  Consequently it cannot be " +
						"transformed to the target monthly breakdown.");
			}
		}

	}

	private static final class ProbableYearlyStrategy extends ProbableRegularStrategy {
		private final int startOfYearDay;
		private final int startOfYearMonth;

		ProbableYearlyStrategy(DayRange fullRange, DatedBreakdown targetBreakdown) {
			super(fullRange, targetBreakdown);

			StartOfYear startOfYear;
			// StartOfYear.of rejects some first days with IllegalArgumentException, which is
			// reported here as a DataTransformException.
			try {
				Day firstDay = fullRange.first();
				startOfYear = StartOfYear.of(firstDay.monthOfYear(), firstDay.dayOfMonth());
			} catch (IllegalArgumentException e) {
				throw new DataTransformException("This DatedDataSet looks a little like yearly " +
						"data (which can be transformed into a yearly breakdown so long as the " +
						"StartOfYear is the same). But this isn't yearly data, as the first day " +
						fullRange.first() + " is not a valid StartOfYear day.  So this transform " +
						"is not possible.");
			}

			Day yearlyRangesFirst = this.breakdownRanges.get(0).first();
			StartOfYear yearlyRangesStartOfYear = StartOfYear.of(yearlyRangesFirst.monthOfYear(), yearlyRangesFirst.dayOfMonth());
			if (!startOfYear.equals(yearlyRangesStartOfYear)) {
				throw new DataTransformException("This DatedDataSet has " + startOfYear + " as " +
						"the first day of the year, which does not match that of the targetBreakdown (" +
						targetBreakdown + "), and consequently this transform is not possible.");
			}

			this.startOfYearDay = startOfYear.dayOfMonth();
			this.startOfYearMonth = startOfYear.monthOfYear();
		}

		@Override
		void checkRegular(DayRange range) {
			Day first = range.first();
			Day lastNext = range.last().next();
			// Same rule against the StartOfYear month and day: with 1 April, 1 April to 31 March
			// of the next year passes.
			if (!(first.monthOfYear() == this.startOfYearMonth && first.dayOfMonth() == this.startOfYearDay
					&& lastNext.monthOfYear() == this.startOfYearMonth && lastNext.dayOfMonth() == this.startOfYearDay)) {
				throw new DataTransformException("This DatedDataSet looks a little like yearly data (which " +
						"can be transformed into a yearly breakdown so long as the StartOfYear is the " +
						"same)...  But actually it is not regular yearly data - it contains " + range +
						" which doesn't match up.  Consequently it cannot be transformed to the " +
						"target yearly breakdown.");
			}
		}

	}

	/**
	 * Every value up to the end of the target range goes through checkRegular, including values
	 * before the range starts, so one irregular leading value fails the whole transform. Values
	 * after the target range ends are never checked.
	 */
	private DatedDataSet probableRegularWithSameRegularBreakdown(ProbableRegularStrategy strategy) throws DataTransformException {
		// Keeps the values that fall within the target range, with the added check that each
		// value's range passes the strategy's regularity check.

		Builder builder = new Builder();
		DayRange targetRange = strategy.breakdownRanges.fullRange();
		double totalPerEstimated = 0.0;
		int totalNoDays = 0;

		for (int i = 0, n = this.values.length; i < n; i++) {
			DatedDataValue value = this.values[i];
			DayRange range = value.dayRange();

			strategy.checkRegular(range);

			if (targetRange.contains(range)) {
				builder.addValue(value);

				int noDays = range.dayCount();
				// Percentage estimated is weighted by days: a 31-day value at 10% and a 28-day
				// value at 0% give 310 / 59, about 5.25%.
				totalPerEstimated += (value.percentageEstimated() * noDays);
				totalNoDays += noDays;

			} else {
				// Relies on chronological values: once something has been collected, the first
				// value outside the target range means the range has ended.
				if (totalNoDays == 0) {
					// Waiting for targetRange to start
				} else {
					// Target range has ended
					break;
				}
			}

		}

		// No value lay wholly inside the target range.
		if (totalNoDays == 0) {
			throw new DataTransformException(getIncompatiblePeriodMessage(strategy.targetBreakdown, strategy.fullRange));
		}

		builder.setPercentageEstimated(totalPerEstimated / totalNoDays);
		return builder.build();
	}

	/**
	 * Requires contiguous daily data starting on fullRange.first(), so a day's position within
	 * fullRange is also its index in values. For example, if fullRange starts on 1 January, a
	 * range of 8 to 14 January sums values 7 to 13.
	 */
	private DatedDataSet dailySumBreakdown(DayRange fullRange, DayRanges ranges) {
		// Target ranges that span the same days and are as many as those days are single days, so
		// the data is returned unchanged and keeps its own percentage estimated.
		if (fullRange.equals(ranges.fullRange()) && fullRange.dayCount() == ranges.count()) {
			// the target ranges are the same single days as this daily data
			return this;
		}

		Builder builder = new Builder();
		double totalEstimatePer = 0;
		int totalNoDays = 0;

		for (int i = 0, n = ranges.count(); i < n; i++) {
			DayRange range = ranges.get(i);

			if (!fullRange.contains(range)) {
				throw new IllegalStateException("Unexpected");
			}

			int noDaysInRange = range.dayCount();
			int firstIndex = fullRange.indexOf(range.first());
			int lastIndex = firstIndex + noDaysInRange - 1;

			double totalEstimatePerInRange = 0.0;
			double totalValueInRange = 0.0;

			for (int index = firstIndex; index <= lastIndex; index++) {
				DataValue value = this.valueAt(index);
				totalEstimatePerInRange += value.percentageEstimated();
				totalValueInRange += value.value();
			}

			totalEstimatePer += totalEstimatePerInRange;
			totalNoDays += noDaysInRange;

			// Every day counts once, so this is the plain mean of the daily percentages in the
			// range. The overall figure below is the mean over all days summed.
			double perEstimatedInRange = totalEstimatePerInRange / noDaysInRange;
			builder.addValue(DatedDataValue.of(totalValueInRange, perEstimatedInRange, range));
		}

		builder.setPercentageEstimated(totalEstimatePer / totalNoDays);

		return builder.build();
	}

	/**
	 * Rounds to one decimal place with Math.round, so halves go towards positive infinity: 2.25
	 * gives 2.3 and -0.25 gives -0.2.
	 */
	static final double roundDD(double d) {
		return Math.round(d * 10) / 10.0;
	}

	/**
	 * Requires whole years of monthly values in order, so value year * 12 + m is position m of
	 * that year. With 24 values, position 0 averages values 0 and 12. Each position is passed on
	 * as month number m + 1.
	 */
	private AverageDataSet monthlyToAverage(DatedDataSet monthly) {
		if (monthly.valueCount() % 12 != 0) {
			throw new IllegalStateException("Unexpected error");
		}
		int noYears = (monthly.valueCount() / 12);

		AverageDataSet.Builder builder = new AverageDataSet.Builder();

		double annualTotal = 0.0, totalEstimatePer = 0.0;
		int totalNoDays = 0, zeroBasedMonth;

		for (zeroBasedMonth = 0; zeroBasedMonth < 12; zeroBasedMonth++) {
			double totalForMonth = 0.0, totalEstimatePerForMonth = 0.0;
			int totalNoDaysForMonth = 0;

			for (int year = 0; year < noYears; year++) {
				DatedDataValue v = monthly.valueAt(year * 12 + zeroBasedMonth);
				totalForMonth += v.value();

				int daysInMonthForThisYear = v.dayRange().dayCount();
				totalEstimatePerForMonth += (v.percentageEstimated() * daysInMonthForThisYear);
				totalNoDaysForMonth += daysInMonthForThisYear;
			}

			totalEstimatePer += totalEstimatePerForMonth;
			totalNoDays += totalNoDaysForMonth;

			// Each month is rounded before it is added, so the annual figure is the sum of rounded
			// monthly averages rather than a separately rounded total.
			double monthlyAverage = roundDD(totalForMonth / noYears);
			double monthlyPerEstimated = totalEstimatePerForMonth / totalNoDaysForMonth;

			builder.setMonthlyAverage(zeroBasedMonth + 1, DataValue.of(monthlyAverage, monthlyPerEstimated));
			annualTotal += monthlyAverage;
		}

		// Weighted by days across all months and years, like the monthly figures.
		double annualPerEstimated = totalEstimatePer/ totalNoDays;
		builder.setAnnualAverage(DataValue.of(annualTotal, annualPerEstimated));

		DayRange fullRange = monthly.fullRange();
		builder.setFirstYear(fullRange.first().year());
		builder.setLastYear(fullRange.last().year());

		return builder.build();
	}


	private static String getIncompatiblePeriodMessage(Breakdown targetBreakdown, DayRange fullRange) {
		return "targetBreakdown (" + targetBreakdown + ") has a period that is not compatible " +
				"with this data (which covers " + fullRange + ").";
	}

	/**
	 * <p>Transforms this dated dataset to an average dataset, using the full calendar months
	 * within the period of this data that is usable for <code>targetBreakdown</code>.</p>
	 *
	 * <p>Contiguous daily data is first summed into monthly values; otherwise the data must be
	 * regular monthly data.  Each monthly average is the mean of that month's values across the
	 * years covered, rounded to one decimal place, and the annual average is the sum of the
	 * monthly averages.  Percentages estimated are weighted by the number of days.</p>
	 *
	 * @param targetBreakdown the average breakdown to transform to.
	 * @return the transformed average dataset.
	 * @throws DataTransformException if this dated dataset is not contiguous,
	 *         or has neither contiguous daily nor contiguous monthly data,
	 *         or covers no period compatible with <code>targetBreakdown</code>.
	 */
	public AverageDataSet transformToAverage(AverageBreakdown targetBreakdown) throws DataTransformException {
		Check.notNull(targetBreakdown, "targetBreakdown");

		if (!this.isContiguous()) {
			throw new DataTransformException(NON_CONTIGUOUS_TRANSFORM_MESSAGE);
		}

		DatedDataSet monthlyData;
		DayRange fullRange = this.fullRange();

		// Daily data is tried first because it can be summed into any calendar months. Only when
		// it is not daily must the values be regular months themselves.
		if (CalcAccess.isContiguousDaily(this.values, fullRange)) {
			DayRange usableRange = targetBreakdown.getFullRangeOrNull(fullRange);
			if (usableRange == null) {
				throw new DataTransformException(getIncompatiblePeriodMessage(targetBreakdown, fullRange));
			}
			MaybeEmptyDayRanges dayRanges = usableRange.fullCalendarMonthsWithin();
			monthlyData = this.dailySumBreakdown(fullRange, dayRanges.notEmpty());

		} else if (CalcAccess.isDefinitelyNotContiguousMonthly(this.values, fullRange)) {
			throw new DataTransformException("This DatedDataSet has neither contiguous daily nor " +
					"contiguous monthly data and consequently cannot be transformed into an " +
					"average breakdown.");

		} else {
			DayRange usableRange = targetBreakdown.getFullRangeOrNull(fullRange);
			if (usableRange == null) {
				throw new DataTransformException(getIncompatiblePeriodMessage(targetBreakdown, fullRange));
			}
			DayRanges breakdownRanges = usableRange.fullCalendarMonthsWithin().notEmpty();
			monthlyData = this.probableRegularWithSameRegularBreakdown(new ProbableMonthlyStrategy(fullRange, targetBreakdown, breakdownRanges));
		}

		return this.monthlyToAverage(monthlyData);
	}

	/**
	 * <p>Transforms this dated dataset to the given dated breakdown.</p>
	 *
	 * <p>Contiguous daily data can be summed into any breakdown whose periods fall within it.
	 * Regular weekly, monthly or yearly data can only be transformed to a breakdown of the same
	 * kind that starts on the same day of the week, day of the month or
	 * {@link StartOfYear} respectively.</p>
	 *
	 * @param targetBreakdown the breakdown that you want to transform to.
	 * @return the dated dataset transformed into the given breakdown.
	 * @throws DataTransformException if this dated dataset is not contiguous,
	 *         or is not compatible with <code>targetBreakdown</code>.
	 */
	public DatedDataSet transformToDated(DatedBreakdown targetBreakdown) throws DataTransformException {
		Check.notNull(targetBreakdown, "targetBreakdown");

		if (!this.isContiguous()) {
			throw new DataTransformException(NON_CONTIGUOUS_TRANSFORM_MESSAGE);
		}

		DayRange fullRange = this.fullRange();

		if (CalcAccess.isContiguousDaily(this.values, fullRange)) {
			MaybeEmptyDayRanges dayRanges = targetBreakdown.toDayRanges(fullRange);
			if (dayRanges.isEmpty()) {
				throw new DataTransformException(getIncompatiblePeriodMessage(targetBreakdown, fullRange));
			}
			return this.dailySumBreakdown(fullRange, dayRanges.notEmpty());

		} else if (targetBreakdown instanceof WeeklyBreakdown && !CalcAccess.isDefinitelyNotContiguousWeekly(this.values, fullRange)) {
			return this.probableRegularWithSameRegularBreakdown(new ProbableWeeklyStrategy(fullRange, targetBreakdown));

		} else if (targetBreakdown instanceof MonthlyBreakdown && !CalcAccess.isDefinitelyNotContiguousMonthly(this.values, fullRange)) {
			return this.probableRegularWithSameRegularBreakdown(new ProbableMonthlyStrategy(fullRange, targetBreakdown));

		} else if (targetBreakdown instanceof YearlyBreakdown && !CalcAccess.isDefinitelyNotContiguousYearly(this.values, fullRange)) {
			return this.probableRegularWithSameRegularBreakdown(new ProbableYearlyStrategy(fullRange, targetBreakdown));
		}

		throw new DataTransformException("This DatedDataSet is not compatible with targetBreakdown (" +
				targetBreakdown + ").  Note that the best data for converting to different " +
				"breakdowns is daily data.");
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DatedDataSet)) {
			return false;
		} else {
			DatedDataSet s = (DatedDataSet) o;
			return (this.percentageEstimated == s.percentageEstimated
					&& Arrays.equals(this.values, s.values));
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		int hashCode = this.cachedHashCode;
		if (hashCode == 0) {
			hashCode = 17;
			long l = Double.doubleToLongBits(this.percentageEstimated);
			// Folds the 64-bit pattern into an int the same way Double.hashCode does.
			hashCode = 31 * hashCode + (int) (l ^ (l >>> 32));
			for (int i = 0, n = this.values.length; i < n; i++) {
				hashCode = 31 * hashCode + this.values[i].hashCode();
			}
			this.cachedHashCode = hashCode;
		}
		return hashCode;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("DatedDataSet[");
		sb.append(this.values.length).append(" value");
		// With exactly one value the value itself is shown; otherwise only the count, in the
		// plural.
		if (this.values.length != 1) {
			sb.append("s");
		} else {
			sb.append(" (").append(this.values[0].value()).append(")");
		}
		sb.append(" covering ").append(this.fullRange());
		if (this.percentageEstimated > 0.0) {
			sb.append(", ").append(this.percentageEstimated).append("% estimated");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Deserialization bypasses the Builder, so its rules are checked again here: at least one
	 * value, none null, and each starting after the previous one ended. fullRange() and toString()
	 * depend on a non-empty array.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();

		Check.percentageEstimatedRead(this.percentageEstimated, DatedDataSet.class);
		Check.notNullRead(this.values, "values", DatedDataSet.class);

		if (this.values.length == 0) {
			throw new InvalidObjectException("Invalid DatedDataSet with zero DatedDataValue objects.");
		}

		Day lastDay = null;

		for (int i = 0, n = this.values.length; i < n; i++) {
			DatedDataValue v = this.values[i];
			if (v == null) {
				throw new InvalidObjectException("Invalid DatedDataSet with null DatedDataValue object " +
						"at index " + i + ".");
			}

			DayRange dayRange = v.dayRange();
			if (lastDay == null) {
				// we're looking at the first DataValue
			} else if (!lastDay.before(dayRange.first())) {
				throw new InvalidObjectException("Invalid DatedDataSet with overlapping " +
						"or non-chronological DatedDataValue objects.");
			}
			lastDay = dayRange.last();
		}
	}


	/**
	 * A builder of {@link DatedDataSet} objects.<p>
	 *
	 * Values must be added in chronological order, each one starting after the end
	 * of the previous.
	 */
	public static final class Builder {
		private final List<DatedDataValue> values;
		private double percentageEstimated;
		private Day lastDay;

		public Builder() {
			this.values = new ArrayList<DatedDataValue>();
			this.percentageEstimated = 0.0;
		}

		public Builder addValue(DatedDataValue v) {
			if (v == null) {
				throw new NullPointerException("v cannot be null.");
			}

			// The lock is the final list, so all builder methods share it. The order check and the
			// add happen together when a builder is used from several threads.
			synchronized (values) {
				if (lastDay != null && !v.firstDay().after(lastDay)) {
					throw new IllegalArgumentException("v starts on " + v.firstDay() +
							" but the previous DatedDataValue ended on " + lastDay +
							" - it is expected that values are chronological, each one " +
							"starting after the end of the previous.");
				}
				lastDay = v.lastDay();
				values.add(v);
			}
			return this;
		}

		/**
		 * Sets the percentageEstimated, for example 10.0 is 10 percent.
		 *
		 * @param percentageEstimated the percentageEstimated for example 10.0 is 10 percent
		 *        (0.0 is the default if unspecified).
		 * @return this builder.
		 * @throws IllegalArgumentException if
		 *         <code>percentageEstimated</code> is not a valid percentage.
		 */
		public Builder setPercentageEstimated(double percentageEstimated) {
			// Validated outside the lock; the value returned by the check is the one stored.
			percentageEstimated = DataValue.getValidPercentageEstimatedOrThrow(percentageEstimated);

			synchronized (values) {
				this.percentageEstimated = percentageEstimated;
			}
			return this;
		}

		/**
		 * <p>Builds the {@link DatedDataSet} as previously configured on this builder.
		 *
		 * <p><strong>Note:</strong> the values added so far are kept after building, so a
		 * later build also contains them, and further values must still start after the
		 * end of the last value added.
		 *
		 * @return the dated data set.
		 * @throws IllegalStateException if no values have been added.
		 */
		public DatedDataSet build() {
			double fixedPercentageEstimated;
			DatedDataValue[] fixedValues;

			// The snapshot is taken under the lock. toArray gives a new array, so values added
			// later do not reach this set.
			synchronized (values) {
				fixedPercentageEstimated = percentageEstimated;
				fixedValues = values.toArray(new DatedDataValue[0]);
			}

			if (fixedValues.length == 0) {
				throw new IllegalStateException("There must be at least one DatedDataValue.");
			}

			return new DatedDataSet(fixedPercentageEstimated, fixedValues);
		}

	}

}

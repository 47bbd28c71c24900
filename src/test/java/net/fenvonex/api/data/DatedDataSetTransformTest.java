/*
 * Runs daily data of 1.5 a day through breakdown transforms and checks sums, estimated percentages
 * and averages against hand-worked numbers. It also shows which transforms throw
 * DataTransformException: regular data to a breakdown of another start day or kind, data with a
 * gap, and periods that find no full range in the data. The helpers d, r and daily are imported by
 * the other tests in this package.
 */
package net.fenvonex.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.time.Day;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.StartOfMonth;

/**
 * Client-side transforms of dated data, as a caller runs them.
 */
public class DatedDataSetTransformTest {

	/**
	 * Sums such as 31 × 1.5 and ratios such as 62 / 59 need not be exact in floating point.
	 */
	private static final double DELTA = 1e-9;

	static Day d(String s) {
		return Day.fromString(s);
	}

	static DayRange r(String first, String last) {
		return new DayRange(d(first), d(last));
	}

	/** Daily data with 1.5 a day, the first day 62% estimated. */
	static DatedDataSet daily(String first, String last) {
		DatedDataSet.Builder builder = new DatedDataSet.Builder();
		// The loop includes last, stopping only once day is after it; only the first day is 62
		// percent estimated.
		for (Day day = d(first); !day.after(d(last)); day = day.next()) {
			builder.addValue(DatedDataValue.of(1.5, day.equals(d(first)) ? 62 : 0, day));
		}
		return builder.build();
	}

	/** "first/last=value" for each value. */
	static String text(DatedDataSet set) {
		StringBuilder sb = new StringBuilder();
		for (DatedDataValue v : set.getValues()) {
			sb.append(sb.length() == 0 ? "" : " ").append(v.firstDay()).append('/').append(v.lastDay()).append('=').append(v.value());
		}
		return sb.toString();
	}

	@Test
	public void dailyToWeeklyMonthlyAndYearly() {
		DatedDataSet daily = daily("2019-01-01", "2021-12-31");

		// The data ends Friday 2021-12-31, so the latest full Monday week ends Sunday 12-26; each
		// week sums 7 × 1.5 = 10.5.
		DatedDataSet weekly = daily.transformToDated(new WeeklyBreakdown(Period.latestValues(2), DayOfWeek.MONDAY));
		assertEquals("2021-12-13/2021-12-19=10.5 2021-12-20/2021-12-26=10.5", text(weekly));

		// A day-range period is widened out to the whole months it touches.
		DatedDataSet monthly = daily.transformToDated(new MonthlyBreakdown(Period.dayRange(r("2019-01-10", "2019-02-05"))));
		assertEquals("2019-01-01/2019-01-31=46.5 2019-02-01/2019-02-28=42.0", text(monthly));
		// Percentages are weighted by days: one 62 percent day among January's 31 gives 62 / 31,
		// and among both months' 59 gives 62 / 59.
		assertEquals(62.0 / 31, monthly.valueAt(0).percentageEstimated(), DELTA);
		assertEquals(62.0 / 59, monthly.percentageEstimated(), DELTA);

		DatedDataSet yearly = daily.transformToDated(new YearlyBreakdown(Period.latestValues(2)));
		// 2020 is a leap year, 366 × 1.5 = 549.0, while 2021 gives 365 × 1.5 = 547.5.
		assertEquals("2020-01-01/2020-12-31=549.0 2021-01-01/2021-12-31=547.5", text(yearly));
	}

	@Test
	public void regularDataToTheSameKindOfBreakdown() {
		DatedDataSet daily = daily("2019-01-01", "2021-12-31");
		DatedDataSet weekly = daily.transformToDated(new WeeklyBreakdown(Period.latestValues(10), DayOfWeek.MONDAY));
		DatedDataSet monthly = daily.transformToDated(new MonthlyBreakdown(Period.latestValues(36)));
		DatedDataSet yearly = daily.transformToDated(new YearlyBreakdown(Period.latestValues(3)));

		assertEquals("2021-12-13/2021-12-19=10.5 2021-12-20/2021-12-26=10.5",
				text(weekly.transformToDated(new WeeklyBreakdown(Period.latestValues(2), DayOfWeek.MONDAY))));
		// Widened to whole months, 2020-02-03 to 03-04 becomes February (29 days, 43.5) and March
		// (46.5).
		assertEquals("2020-02-01/2020-02-29=43.5 2020-03-01/2020-03-31=46.5",
				text(monthly.transformToDated(new MonthlyBreakdown(Period.dayRange(r("2020-02-03", "2020-03-04"))))));
		assertEquals("2021-01-01/2021-12-31=547.5", text(yearly.transformToDated(new YearlyBreakdown(Period.latestValues(1)))));

		// Regular data only goes to a breakdown that starts its weeks / months / years on the same day.
		assertTransformFails(weekly, new WeeklyBreakdown(Period.latestValues(2), DayOfWeek.SUNDAY));
		assertTransformFails(monthly, new MonthlyBreakdown(Period.latestValues(2), StartOfMonth.of(15)));
		assertTransformFails(yearly, new YearlyBreakdown(Period.latestValues(1), net.fenvonex.time.StartOfYear.of(4, 1)));
		// Nor to a different kind: monthly data cannot make weeks.
		assertTransformFails(monthly, new WeeklyBreakdown(Period.latestValues(2), DayOfWeek.MONDAY));
	}

	@Test
	public void averageFromDailyAndFromMonthlyData() {
		// Data from mid-2018 leaves 2019 to 2021 as the latest three full calendar years.
		DatedDataSet daily = daily("2018-07-01", "2021-12-31");
		AverageBreakdown lastThreeYears = AverageBreakdown.fullYears(Period.latestValues(3));

		AverageDataSet fromDaily = daily.transformToAverage(lastThreeYears);
		assertEquals(2019, fromDaily.firstYear());
		assertEquals(2021, fromDaily.lastYear());
		assertEquals(46.5, fromDaily.monthlyAverage(1).value(), DELTA);
		// February: (42 + 43.5 + 42) / 3 = 42.5
		assertEquals(42.5, fromDaily.monthlyAverage(2).value(), DELTA);
		// The three years hold 365 + 366 + 365 days, about 365.333 a year at 1.5 each, hence the
		// looser tolerance.
		assertEquals(365.333 * 1.5, fromDaily.annualAverage().value(), 0.1);
		assertEquals(r("2019-01-01", "2021-12-31"), fromDaily.fullRange());

		// The latest 40 months run from September 2018 to December 2021, still covering 2019 to
		// 2021 whole, so their average must equal the one from daily data.
		DatedDataSet monthly = daily.transformToDated(new MonthlyBreakdown(Period.latestValues(40)));
		assertEquals(fromDaily, monthly.transformToAverage(lastThreeYears));

		// Less than a full calendar year of data gives no average.
		try {
			daily("2021-03-01", "2021-12-31").transformToAverage(lastThreeYears);
			fail();
		} catch (DataTransformException expected) {
		}
	}

	@Test
	public void nonContiguousDataAndIncompatiblePeriodsAreRejected() {
		// 2020-01-02 is missing, so the values are not contiguous.
		DatedDataSet gap = new DatedDataSet.Builder()
				.addValue(DatedDataValue.of(1, 0, d("2020-01-01")))
				.addValue(DatedDataValue.of(1, 0, d("2020-01-03"))).build();
		assertTransformFails(gap, new MonthlyBreakdown(Period.latestValues(1)));
		try {
			gap.transformToAverage(AverageBreakdown.fullYears(Period.latestValues(1)));
			fail();
		} catch (DataTransformException expected) {
		}

		DatedDataSet daily = daily("2020-01-01", "2020-12-31");
		assertTransformFails(daily, new MonthlyBreakdown(Period.dayRange(r("2030-01-01", "2030-12-31"))));
		// Data ending 2020-12-31 holds no full year starting July 1.
		assertTransformFails(daily, new YearlyBreakdown(Period.latestValues(1), net.fenvonex.time.StartOfYear.of(7, 1)));
	}

	/**
	 * fail throws AssertionError, not DataTransformException, so a transform that succeeds is not
	 * swallowed by the catch.
	 */
	private static void assertTransformFails(DatedDataSet set, DatedBreakdown target) {
		try {
			set.transformToDated(target);
			fail("Expected DataTransformException for " + target);
		} catch (DataTransformException expected) {
		}
	}

}

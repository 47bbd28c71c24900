/*
 * Checks which day ranges weekly, monthly and yearly breakdowns pick out of one fixed span of
 * data, by writing each result as text and comparing strings. One test covers latest-values
 * periods, with and without a partial latest range; the other covers day-range periods, which are
 * widened to whole ranges and then cut to the data.
 */
package net.fenvonex.api.data;

import static net.fenvonex.api.data.DatedDataSetTransformTest.r;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.DayRange;
import net.fenvonex.time.MaybeEmptyDayRanges;
import net.fenvonex.time.StartOfMonth;
import net.fenvonex.time.StartOfYear;

/**
 * The ranges each breakdown gives for the available data: the rule that the stand-in sums over
 * and that the transforms rest on.
 */
public class BreakdownDayRangesTest {

	/** Available data: a Wednesday to a Tuesday, mid-month to mid-month. */
	private static final DayRange AVAILABLE = r("2020-01-15", "2024-04-09");

	/**
	 * Writes each range as first/last with one space between ranges; the length check keeps a
	 * leading space off, and no ranges give an empty string.
	 */
	static String text(MaybeEmptyDayRanges ranges) {
		StringBuilder sb = new StringBuilder();
		for (DayRange range : ranges) {
			sb.append(sb.length() == 0 ? "" : " ").append(range.first()).append('/').append(range.last());
		}
		return sb.toString();
	}

	private static String latest(DatedBreakdown b) {
		return text(b.toDayRanges(AVAILABLE));
	}

	@Test
	public void latestValuesTakeTheLatestFullRangesOrAPartialLatestOne() {
		// The data ends on Tuesday 2024-04-09, so the last full Monday week is 04-01 to 04-07;
		// allowing a partial latest range shifts the pair to end with 04-08 to 04-09.
		WeeklyBreakdown weekly = new WeeklyBreakdown(Period.latestValues(2), DayOfWeek.MONDAY);
		assertEquals("2024-03-25/2024-03-31 2024-04-01/2024-04-07", latest(weekly));
		assertEquals("2024-04-01/2024-04-07 2024-04-08/2024-04-09", latest(weekly.withAllowPartialLatest(true)));

		MonthlyBreakdown monthly = new MonthlyBreakdown(Period.latestValues(2));
		assertEquals("2024-02-01/2024-02-29 2024-03-01/2024-03-31", latest(monthly));
		assertEquals("2024-03-01/2024-03-31 2024-04-01/2024-04-09", latest(monthly.withAllowPartialLatest(true)));
		// From the 15th, the range starting 2024-03-15 would run to 04-14, past the data, so the
		// latest full one is 02-15 to 03-14.
		MonthlyBreakdown from15th = new MonthlyBreakdown(Period.latestValues(2), StartOfMonth.of(15));
		assertEquals("2024-01-15/2024-02-14 2024-02-15/2024-03-14", latest(from15th));
		assertEquals("2024-02-15/2024-03-14 2024-03-15/2024-04-09", latest(from15th.withAllowPartialLatest(true)));

		YearlyBreakdown yearly = new YearlyBreakdown(Period.latestValues(2), StartOfYear.of(4, 1));
		assertEquals("2022-04-01/2023-03-31 2023-04-01/2024-03-31", latest(yearly));
		assertEquals("2023-04-01/2024-03-31 2024-04-01/2024-04-09", latest(yearly.withAllowPartialLatest(true)));

		// A latest-values period never takes a leading partial range, even if that is all there is.
		assertEquals("", text(monthly.withAllowPartialLatest(true).toDayRanges(r("2024-01-15", "2024-01-20"))));
	}

	@Test
	public void dayRangePeriodsWidenToWholeRangesThenCutToTheData() {
		// Wednesday 2024-02-07 to 2024-04-02 widens to the Monday weeks 02-05 to 04-07, all inside
		// the data.
		Period period = Period.dayRange(r("2024-02-07", "2024-04-02"));
		assertEquals("2024-02-05/2024-02-11 2024-02-12/2024-02-18 2024-02-19/2024-02-25 2024-02-26/2024-03-03"
				+ " 2024-03-04/2024-03-10 2024-03-11/2024-03-17 2024-03-18/2024-03-24 2024-03-25/2024-03-31"
				+ " 2024-04-01/2024-04-07", latest(new WeeklyBreakdown(period, DayOfWeek.MONDAY)));
		// Widened to months this covers February to April, but April stops at the data's end on
		// 04-09, so it appears only when partial latest ranges are allowed.
		assertEquals("2024-02-01/2024-02-29 2024-03-01/2024-03-31", latest(new MonthlyBreakdown(period)));
		assertEquals("2024-02-01/2024-02-29 2024-03-01/2024-03-31 2024-04-01/2024-04-09",
				latest(new MonthlyBreakdown(period).withAllowPartialLatest(true)));
		// Of the April-to-March years touched, the one from 2024-04-01 is cut short by the data,
		// leaving one.
		assertEquals("2023-04-01/2024-03-31", latest(new YearlyBreakdown(period, StartOfYear.of(4, 1))));
		// The widened period reaches back before the data, so the first year is cut off.
		assertEquals("2021-01-01/2021-12-31",
				latest(new YearlyBreakdown(Period.dayRange(r("2019-06-01", "2021-06-01")))));
		// A period wholly after the data gives no ranges, shown as an empty string.
		assertEquals("", latest(new WeeklyBreakdown(Period.dayRange(r("2030-01-01", "2030-12-31")), DayOfWeek.MONDAY)));
	}

}

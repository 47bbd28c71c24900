/*
 * Exercises DayRange and the DayRanges sets built from it: splitting a range into full or partial
 * weeks, months and years, and DayRanges.of choosing a daily, weekly, monthly or yearly set or an
 * explicit one. It also covers the array helpers of DayRanges.Calc, index and sub-range bounds,
 * and the year 1 to 9999 limits. The range helper parses both days with Day.fromString. Sub-range
 * indices run from inclusive to exclusive, and indexOf gives -1 when no member matches.
 */
package net.fenvonex.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DayRangesTest {

    private static DayRange range(String first, String last) {
        return new DayRange(Day.fromString(first), Day.fromString(last));
    }

    /** A range, its split into months, and the same set made from explicit ranges. */
    @Test public void dayRanges() {
        DayRange r = range("2024-01-01", "2024-03-31");
        // 2024 is a leap year, so 31 + 29 + 31 = 91 days. February 1st sits at index 31 because
        // January fills indices 0 to 30.
        assertEquals(91, r.dayCount());
        assertEquals(31, r.indexOf(Day.of(2024, 2, 1)));
        assertEquals(-1, r.indexOf(Day.of(2024, 4, 1)));
        assertTrue(r.contains(range("2024-02-01", "2024-03-31")));
        assertFalse(r.contains(range("2024-02-01", "2024-04-01")));
        assertEquals(range("2024-03-01", "2024-03-31"), r.intersectionOrNull(range("2024-03-01", "2024-05-01")));
        assertNull(r.intersectionOrNull(range("2024-04-01", "2024-05-01")));
        assertEquals("2024-01-01 to 2024-03-31", r.toString());

        // notEmpty turns the possibly empty split into a DayRanges; on an empty set it throws
        // IllegalStateException, as a later test shows.
        DayRanges months = r.fullCalendarMonthsWithin().notEmpty();
        assertEquals(3, months.count());
        assertEquals(range("2024-02-01", "2024-02-29"), months.get(1));
        assertEquals(2, months.indexOf(Day.of(2024, 3, 15)));
        // indexOf with a range needs an exact member match; a range that only overlaps a member
        // gives -1.
        assertEquals(1, months.indexOf(range("2024-02-01", "2024-02-29")));
        assertEquals(r, months.fullRange());
        int days = 0;
        for (DayRange month : months) { days += month.dayCount(); }
        assertEquals(91, days);

        DayRanges explicit = DayRanges.of(months.get(0), months.get(1), months.get(2));
        assertEquals(months, explicit);
        assertEquals(months.hashCode(), explicit.hashCode());
        // subRangesWithin keeps only members lying wholly inside the argument. January starts
        // before the 15th, so February and March remain, the same as indices 1 up to but not
        // including 3.
        assertEquals(months.subRanges(1, 3), months.subRangesWithin(range("2024-01-15", "2024-04-30")));
        assertEquals(range("2024-02-01", "2024-02-29"), months.subRanges(1, 3).get(0));
        assertEquals("DayRanges[monthly, 3 ranges, 2024-01-01 to 2024-03-31]", months.toString());
    }

    @Test public void fullAndPartialPeriodsWithinARange() {
        // Wednesday 3rd to Wednesday 31st January 2024.
        DayRange jan = range("2024-01-03", "2024-01-31");
        // January 3rd 2024 is a Wednesday, so the first week starting on a Monday runs from the
        // 8th to the 14th. The weeks of the 15th and 22nd follow, and the 29th to 31st is too
        // short, giving 3 full weeks.
        MaybeEmptyDayRanges weeks = jan.fullWeeksWithin(DayOfWeek.MONDAY);
        assertEquals(3, weeks.count());
        assertEquals(range("2024-01-08", "2024-01-28"), weeks.fullRangeOrNull());
        assertEquals(range("2024-01-15", "2024-01-21"), weeks.get(1));
        assertTrue(weeks instanceof WeeklyDayRanges);
        // Tuesday 2nd to Sunday 7th holds no week that starts on a Monday, while Monday 1st to
        // Sunday 7th holds exactly one.
        assertTrue(range("2024-01-02", "2024-01-07").fullWeeksWithin(DayOfWeek.MONDAY).isEmpty());
        assertEquals(1, range("2024-01-01", "2024-01-07").fullWeeksWithin(DayOfWeek.MONDAY).count());

        // Partial weeks add the 3rd to 7th and the 29th to 31st around the three full ones. Their
        // unequal lengths make the set explicit, though it is still contiguous.
        DayRanges partialWeeks = jan.fullOrPartialWeeksWithin(DayOfWeek.MONDAY);
        assertEquals(5, partialWeeks.count());
        assertEquals(range("2024-01-03", "2024-01-07"), partialWeeks.get(0));
        assertEquals(range("2024-01-29", "2024-01-31"), partialWeeks.get(4));
        assertTrue(partialWeeks.isContiguous());
        assertTrue(partialWeeks instanceof ExplicitDayRanges);
        // All full: the regular kind.
        assertTrue(range("2024-01-08", "2024-01-28").fullOrPartialWeeksWithin(DayOfWeek.MONDAY)
            instanceof WeeklyDayRanges);

        DayRange span = range("2020-03-01", "2023-06-30");
        // With years starting on April 1st, the span holds the year from 2020-04-01 to 2021-03-31
        // and the next two such years. The March 2020 and April to June 2023 pieces appear only in
        // the partial split.
        MaybeEmptyDayRanges years = span.fullYearsWithin(StartOfYear.of(4, 1));
        assertEquals(3, years.count());
        assertEquals(range("2021-04-01", "2022-03-31"), years.get(1));
        assertEquals(1, years.indexOf(Day.of(2022, 3, 31)));
        DayRanges partialYears = span.fullOrPartialYearsWithin(StartOfYear.of(4, 1));
        assertEquals(5, partialYears.count());
        assertEquals(range("2020-03-01", "2020-03-31"), partialYears.get(0));
        assertEquals(range("2023-04-01", "2023-06-30"), partialYears.get(4));
        // Ending on March 30th leaves the only candidate year one day short, so no year is full.
        assertTrue(range("2020-04-01", "2021-03-30").fullYearsWithin(StartOfYear.of(4, 1)).isEmpty());

        // January is partial and February 2024 ends on the 29th.
        assertTrue(range("2024-01-02", "2024-02-28").fullCalendarMonthsWithin().isEmpty());
        assertEquals(range("2024-02-01", "2024-02-29"),
            range("2024-01-02", "2024-02-29").fullCalendarMonthsWithin().fullRangeOrNull());
        assertEquals(12, range("2023-01-01", "2023-12-31").fullCalendarMonthsWithin().count());
    }

    @Test public void ofGivesRegularSetsForRegularRangesAndExplicitOtherwise() {
        // Contiguous one-day ranges make a daily set. Two contiguous seven-day ranges make a
        // weekly set even though they start on a Wednesday.
        assertTrue(DayRanges.of(range("2024-01-30", "2024-01-30"), range("2024-01-31", "2024-01-31"),
            range("2024-02-01", "2024-02-01")) instanceof DailyDayRanges);
        DayRange[] twoWeeks = {range("2024-01-03", "2024-01-09"), range("2024-01-10", "2024-01-16")};
        DayRanges weekly = DayRanges.of(twoWeeks);
        assertTrue(weekly instanceof WeeklyDayRanges);
        assertEquals(weekly, DayRanges.of(Arrays.asList(twoWeeks)));
        // Each range ends the day before the 15th of the next month, which is what makes the set
        // monthly.
        DayRanges monthly = DayRanges.of(range("2024-01-15", "2024-02-14"), range("2024-02-15", "2024-03-14"));
        assertTrue(monthly instanceof MonthlyDayRanges);
        assertEquals(range("2024-02-15", "2024-03-14"), monthly.get(1));
        assertEquals(1, monthly.indexOf(Day.of(2024, 3, 14)));
        // This range ends one day past the member, so it is not an exact match.
        assertEquals(-1, monthly.indexOf(range("2024-02-15", "2024-03-15")));
        List<DayRange> years = new ArrayList<>();
        years.add(range("2023-07-01", "2024-06-30"));
        years.add(range("2024-07-01", "2025-06-30"));
        DayRanges yearly = DayRanges.of((Iterable<DayRange>) years);
        assertTrue(yearly instanceof YearlyDayRanges);
        assertEquals(years.get(1), yearly.get(1));

        // A gap, mixed lengths, or months from the 29th: explicit.
        DayRanges gap = DayRanges.of(range("2024-01-03", "2024-01-09"), range("2024-01-17", "2024-01-23"));
        assertTrue(gap instanceof ExplicitDayRanges);
        assertFalse(gap.isContiguous());
        assertEquals(range("2024-01-03", "2024-01-23"), gap.fullRange());
        assertEquals(-1, gap.indexOf(Day.of(2024, 1, 12)));
        assertEquals(1, gap.indexOf(Day.of(2024, 1, 20)));
        DayRanges mixed = DayRanges.of(range("2024-01-03", "2024-01-09"), range("2024-01-10", "2024-01-11"));
        assertTrue(mixed instanceof ExplicitDayRanges);
        assertTrue(mixed.isContiguous());
        // Both ranges start on the 29th, a month start that StartOfMonth.fromString refuses in
        // DayTest, so they cannot form a monthly set.
        assertTrue(DayRanges.of(range("2024-01-29", "2024-02-28"), range("2024-02-29", "2024-03-28"))
            instanceof ExplicitDayRanges);
        assertEquals("DayRanges[2024-01-03 to 2024-01-09, 2024-01-17 to 2024-01-23]", gap.toString());

        // Each row pairs a bad argument with the exact exception class expected: no ranges, two
        // ranges sharing January 5th, a null member, and a null array.
        for (Object[] bad : new Object[][] {
                {new DayRange[0], IllegalArgumentException.class},
                {new DayRange[] {range("2024-01-01", "2024-01-05"), range("2024-01-05", "2024-01-06")},
                    IllegalArgumentException.class},
                {new DayRange[] {range("2024-01-01", "2024-01-05"), null}, NullPointerException.class},
                {null, NullPointerException.class}}) {
            try {
                DayRanges.of((DayRange[]) bad[0]);
                fail("Expected " + bad[1]);
            } catch (RuntimeException e) {
                // assertSame on the class requires that exact type, not a subclass of it.
                assertSame(bad[1], e.getClass());
            }
        }
    }

    /**
     * Supplies Calc's accessors for plain DayRange elements, so its array rules can be checked
     * directly. newArray lets Calc build typed result arrays.
     */
    private static final DayRanges.Calc<DayRange> CALC = new DayRanges.Calc<DayRange>() {
        @Override protected Day getFirstDay(DayRange r) { return r.first(); }
        @Override protected Day getLastDay(DayRange r) { return r.last(); }
        @Override protected DayRange getDayRange(DayRange r) { return r; }
        @Override protected DayRange[] newArray(int length) { return new DayRange[length]; }
    };

    /** The array rules that dated data sets and regression input data use through Calc. */
    @Test public void calcKindsAndSubArrays() {
        DayRange[] months = {range("2024-01-15", "2024-02-14"), range("2024-02-15", "2024-03-14")};
        // Across these three arrays the letter results follow one pattern. Months from the 15th
        // give 0 only for 'w'. Months from the 29th give 0 for 'm' but not for 'c'. Weeks with a
        // gap give 0 for both 'c' and 'w'.
        Comparable<Character> kinds = CALC.newContiguousCacheComparable(months);
        assertTrue(kinds.compareTo('c') != 0 && kinds.compareTo('m') != 0);
        assertEquals(0, kinds.compareTo('w'));
        kinds = CALC.newContiguousCacheComparable(new DayRange[] {
            range("2024-01-29", "2024-02-28"), range("2024-02-29", "2024-03-28")});
        assertTrue(kinds.compareTo('c') != 0);
        assertEquals(0, kinds.compareTo('m'));
        kinds = CALC.newContiguousCacheComparable(new DayRange[] {
            range("2024-01-01", "2024-01-07"), range("2024-01-15", "2024-01-21")});
        assertEquals(0, kinds.compareTo('c'));
        assertEquals(0, kinds.compareTo('w'));
        DayRange full = range("2024-01-15", "2024-03-14");
        // The month pair is not ruled out as monthly, but it is ruled out as weekly and as yearly,
        // and its month-long ranges are not daily.
        assertFalse(CALC.isDefinitelyNotContiguousMonthly(months, full));
        assertTrue(CALC.isDefinitelyNotContiguousWeekly(months, full));
        assertTrue(CALC.isDefinitelyNotContiguousYearly(months, full));
        assertFalse(CALC.isContiguousDaily(months));
        DayRange[] days = {range("2024-01-01", "2024-01-01"), range("2024-01-02", "2024-01-02")};
        assertTrue(CALC.isContiguousDaily(days));
        assertTrue(CALC.isContiguousDaily(days, range("2024-01-01", "2024-01-02")));

        DayRange[] three = {range("2024-01-01", "2024-01-05"), range("2024-01-08", "2024-01-09"),
            range("2024-01-10", "2024-01-20")};
        // When every range lies inside, the same array instance comes back rather than a copy.
        assertSame(three, CALC.subRangesWithinOrNull(three, range("2023-12-01", "2024-01-20")));
        assertEquals(Arrays.asList(three[1]),
            Arrays.asList(CALC.subRangesWithinOrNull(three, range("2024-01-02", "2024-01-19"))));
        // The 2nd to 8th holds no whole member, because the middle range ends on the 9th, and the
        // result is null rather than an empty array.
        assertNull(CALC.subRangesWithinOrNull(three, range("2024-01-02", "2024-01-08")));
    }

    /**
     * Integer.MIN_VALUE in to means get(from) is checked; any other value checks subRanges(from,
     * to). Either call must throw IndexOutOfBoundsException.
     */
    private static void assertIndexError(MaybeEmptyDayRanges ranges, int from, int to) {
        try {
            if (to == Integer.MIN_VALUE) { ranges.get(from); } else { ranges.subRanges(from, to); }
            fail("Expected IndexOutOfBoundsException for " + from + ", " + to);
        } catch (IndexOutOfBoundsException expected) {
            // expected
        }
    }

    @Test public void indexAndSubRangeErrors() {
        DayRanges weekly = range("2024-01-01", "2024-01-28").fullWeeksWithin(DayOfWeek.MONDAY).notEmpty();
        DayRanges explicit = DayRanges.of(range("2024-01-01", "2024-01-02"), range("2024-01-05", "2024-01-09"));
        // The same bounds hold for a regular set, an explicit set and the empty set. For the empty
        // set count is 0, so get(0) and subRanges(1, 0) are also out of range.
        for (MaybeEmptyDayRanges r : new MaybeEmptyDayRanges[] {weekly, explicit, MaybeEmptyDayRanges.getEmpty()}) {
            int count = r.count();
            assertIndexError(r, -1, Integer.MIN_VALUE);
            assertIndexError(r, count, Integer.MIN_VALUE);
            assertIndexError(r, -1, 1);
            assertIndexError(r, 1, 0);
            assertIndexError(r, 0, count + 1);
            assertTrue(r.subRanges(count, count).isEmpty());
            assertEquals(r, r.subRanges(0, count));
        }
        assertEquals(2, weekly.subRanges(1, 3).count());
        // Indices 1 and 2 are the weeks starting on the 8th and the 15th, which together cover the
        // 8th to the 21st.
        assertEquals(range("2024-01-08", "2024-01-21"), weekly.subRanges(1, 3).fullRangeOrNull());
        assertEquals(-1, weekly.indexOf(range("2024-01-09", "2024-01-15")));
        assertEquals(-1, explicit.indexOf(range("2024-01-05", "2024-01-08")));
        assertTrue(explicit.subRangesWithin(range("2024-01-02", "2024-01-08")).isEmpty());
        try {
            MaybeEmptyDayRanges.getEmpty().notEmpty();
            fail();
        } catch (IllegalStateException expected) {
            // expected
        }
        try {
            range("2024-01-02", "2024-01-01");
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            new DayRange(null, Day.of(2024, 1, 1));
            fail();
        } catch (NullPointerException expected) {
            // expected
        }
    }

    /** Splits reach the year 1 and 9999 limits; no day outside them gets out. */
    @Test public void splitsAtTheLimits() {
        DayRange all = range("0001-01-01", "9999-12-31");
        assertEquals(all, all.fullYearsWithin(StartOfYear.of(1, 1)).fullRangeOrNull());
        // 9999 years × 12 months = 119988.
        assertEquals(119988, all.fullCalendarMonthsWithin().count());
        // 0001-01-01 is a Monday, so the weeks start at once. The last five days, December 27th to
        // 31st, do not make a full week.
        assertEquals(range("0001-01-01", "9999-12-26"), all.fullWeeksWithin(DayOfWeek.MONDAY).fullRangeOrNull());
        // The first month from the 15th starts on 0001-01-15. The last full one ends on
        // 9999-12-14, because the next would end in year 10000.
        assertEquals(range("0001-01-15", "9999-12-14"), all.fullMonthsWithin(StartOfMonth.of(15)).fullRangeOrNull());
        assertTrue(DayRanges.of(range("9999-12-01", "9999-12-31")) instanceof MonthlyDayRanges);
        assertEquals(range("9999-01-01", "9999-12-31"), Day.of(9999, 12, 31).fullYear(StartOfYear.of(1, 1)));
        try {
            // A year from March 1st that holds 0001-01-01 would start in year 0, below the limit.
            Day.of(1, 1, 1).fullYear(StartOfYear.of(3, 1));
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
        try {
            Day.of(9999, 6, 1).plusYears(1);
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

}

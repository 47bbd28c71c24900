/*
 * Checks Day, DayTime, Time, StartOfMonth, StartOfYear and DayOfWeek from a caller's side. It
 * covers parsing compact and dashed forms, printing, comparing, stepping by days, weeks and years,
 * and finding the full week or year around a day. Malformed or impossible strings must throw
 * NumberFormatException, while impossible numbers passed to of must throw
 * IllegalArgumentException. Each of the two helpers wraps one such expected failure. Leap-year
 * rules and the year 1 to 9999 limits come last.
 */
package net.fenvonex.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DayTest {

    /** Make, print, compare and step days and times as a caller does. */
    @Test public void daysAndTimes() {
        Day day = Day.of(2024, 2, 28);
        assertEquals(day, Day.fromString("20240228"));
        assertEquals(day, Day.fromString("2024-02-28"));
        // GregorianCalendar counts months from 0, so February is given as Calendar.FEBRUARY rather
        // than 2.
        assertEquals(day, Day.fromCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 28)));
        assertEquals("2024-02-28", day.toString());
        assertEquals("20240228", day.toNumericString());
        assertEquals(DayOfWeek.WEDNESDAY, day.dayOfWeek());
        // January's 31 days plus 28 gives day 59.
        assertEquals(59, day.dayOfYear());
        Day next = day.next();
        assertEquals("2024-02-29", next.toString());
        assertTrue(day.before(next) && next.after(day) && day.compareTo(next) < 0);
        // 2024 has a February 29th, so a week after the 28th is March 6th.
        assertEquals(Day.of(2024, 3, 6), day.plusDays(7));
        assertEquals(day, Day.of(2024, 3, 6).minusDays(7));
        assertEquals(day, next.previous());
        assertEquals(Day.of(2024, 3, 13), day.plusWeeks(2));

        DayTime dayTime = DayTime.fromString("2024-02-28T13:05");
        assertEquals(dayTime, DayTime.fromString("20240228 1305"));
        assertEquals(DayTime.of(day, Time.of(13, 5)), dayTime);
        assertEquals("2024-02-28T13:05", dayTime.toString());
        assertEquals("202402281305", dayTime.toNumericString());
        // One day later and five minutes on gives 1440 + 5 = 1445 minutes.
        assertEquals(1445, DayTime.of(next, Time.of(13, 10)).minutesAfter(dayTime));
        assertTrue(dayTime.before(DayTime.of(next, Time.of(0, 0))));
        assertEquals(Time.of(9, 30), Time.fromString("0930"));

        assertEquals("---05", StartOfMonth.fromString("---05").toString());
        assertEquals(StartOfYear.of(7, 1), StartOfYear.fromString("--07-01"));
        assertEquals(DayOfWeek.MONDAY, DayOfWeek.SUNDAY.next());
        assertEquals(DayOfWeek.SUNDAY, DayOfWeek.fromString("Sunday"));
    }

    private static void assertNumberFormat(String dayString) {
        try {
            Day.fromString(dayString);
            fail("Expected NumberFormatException for " + dayString);
        } catch (NumberFormatException expected) {
            // expected
        }
    }

    private static void assertIllegal(int year, int month, int dayOfMonth) {
        try {
            Day.of(year, month, dayOfMonth);
            fail("Expected IllegalArgumentException for " + year + "/" + month + "/" + dayOfMonth);
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    /** Bad formats, invalid days and empty strings throw NumberFormatException; null throws NPE. */
    @Test public void parseErrorsAndEmptyStrings() {
        // Each string fails a different way: empty, a one-digit month, slashes, a non-digit, a
        // sign, seven or nine digits, a day or month that does not exist, and year 0.
        for (String s : new String[] {"", "2024-2-28", "2024/02/28", "2024-02-2x", "+2024022",
                "2024022", "202402288", "2023-02-29", "20241301", "0000-01-01"}) {
            assertNumberFormat(s);
        }
        try {
            Day.fromString(null);
            fail();
        } catch (NullPointerException expected) {
            // expected
        }
        // An hour of 24 is out of range, and X is not accepted between the day and the time.
        for (String s : new String[] {"", "2023-02-29T10:00", "2024-02-28T24:00", "2024-02-28X10:00"}) {
            try {
                DayTime.fromString(s);
                fail("Expected NumberFormatException for " + s);
            } catch (NumberFormatException expected) {
                // expected
            }
        }
        // The empty string goes to StartOfYear.fromString. A month start on the 29th and a year
        // start on February 29th are both refused.
        for (String s : new String[] {"", "---29", "--02-29"}) {
            try {
                if (s.startsWith("---")) { StartOfMonth.fromString(s); } else { StartOfYear.fromString(s); }
                fail("Expected NumberFormatException for " + s);
            } catch (NumberFormatException expected) {
                // expected
            }
        }
        assertIllegal(2023, 2, 29);
        assertIllegal(2024, 4, 31);
        assertIllegal(2024, 13, 1);
        assertIllegal(2024, 1, 0);
        assertIllegal(0, 12, 31);
        assertIllegal(10000, 1, 1);
        try {
            StartOfYear.of(4, 31);
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test public void leapYearsAndMonthEnds() {
        // 2000 is divisible by 400, so it is a leap year. 1900 is divisible by 100 but not by 400,
        // so its February 29th is refused.
        Day.of(2000, 2, 29);
        assertIllegal(1900, 2, 29);
        assertEquals(Day.of(2024, 3, 1), Day.of(2024, 2, 29).next());
        assertEquals(Day.of(2023, 3, 1), Day.of(2023, 2, 28).next());
        assertEquals(Day.of(2025, 1, 1), Day.of(2024, 12, 31).next());
        assertEquals(Day.of(2024, 4, 30), Day.of(2024, 5, 1).previous());
        assertEquals(366, Day.of(2024, 12, 31).dayOfYear());
        assertEquals(365, Day.of(1900, 12, 31).dayOfYear());
        // Adding one year to February 29th falls back to the 28th when the target year has no leap
        // day, while adding four years keeps the 29th.
        assertEquals(Day.of(2025, 2, 28), Day.of(2024, 2, 29).plusYears(1));
        assertEquals(Day.of(2028, 2, 29), Day.of(2024, 2, 29).plusYears(4));
        // 30 years of 365 days, plus the 7 leap days from 1972 to 1996, gives 10950 + 7 = 10957.
        assertEquals(10957, Day.of(2000, 1, 1).daysAfter(Day.of(1970, 1, 1)));
        assertEquals(DayOfWeek.THURSDAY, Day.of(1970, 1, 1).dayOfWeek());
        assertEquals(DayOfWeek.SATURDAY, Day.of(2000, 1, 1).dayOfWeek());
        assertEquals(DayOfWeek.MONDAY, Day.of(1, 1, 1).dayOfWeek());
        // Stepping back 3652058 days from the last allowed day lands exactly on the first allowed
        // day.
        assertEquals("0001-01-01", Day.of(9999, 12, 31).minusDays(3652058).toString());
        try {
            Day.of(9999, 12, 31).next();
            fail();
        } catch (IllegalArgumentException expected) {
            // expected
        }

        // The week and year around a day.
        assertEquals(new DayRange(Day.of(2024, 1, 1), Day.of(2024, 1, 7)),
            Day.of(2024, 1, 3).fullWeek(DayOfWeek.MONDAY));
        // With Sunday as the week start, Wednesday January 3rd 2024 falls in the week that begins
        // on Sunday December 31st 2023.
        assertEquals(new DayRange(Day.of(2023, 12, 31), Day.of(2024, 1, 6)),
            Day.of(2024, 1, 3).fullWeek(DayOfWeek.SUNDAY));
        // The year from July 1st that holds March 15th 2024 began in 2023. It includes February
        // 29th 2024, hence 366 days, and its own first day maps to the same year.
        DayRange year = Day.of(2024, 3, 15).fullYear(StartOfYear.of(7, 1));
        assertEquals(new DayRange(Day.of(2023, 7, 1), Day.of(2024, 6, 30)), year);
        assertEquals(366, year.dayCount());
        assertEquals(year, Day.of(2023, 7, 1).fullYear(StartOfYear.of(7, 1)));
    }

}

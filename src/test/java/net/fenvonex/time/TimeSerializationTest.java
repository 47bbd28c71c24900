package net.fenvonex.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class TimeSerializationTest {

    static byte[] write(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return bytes.toByteArray();
    }

    static Object read(byte[] bytes) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    private static DayRange range(String first, String last) {
        return new DayRange(Day.fromString(first), Day.fromString(last));
    }

    @Test public void roundTrip() throws Exception {
        DayRange year = range("2023-07-01", "2024-06-30");
        Object[] objects = {
            Day.of(2024, 2, 29), DayTime.of(2024, 2, 29, 23, 59), Time.of(7, 5), year,
            StartOfMonth.of(28), StartOfYear.of(7, 1), DayOfWeek.FRIDAY,
            year.toDailyDayRanges(), year.fullWeeksWithin(DayOfWeek.SUNDAY),
            year.fullCalendarMonthsWithin(), DayRanges.of(range("2024-01-15", "2024-02-14")),
            DayRanges.of(year, range("2024-07-01", "2025-06-30")),
            DayRanges.of(range("2024-01-01", "2024-01-03"), range("2024-01-09", "2024-01-09")),
            MaybeEmptyDayRanges.getEmpty()};
        for (Object o : objects) {
            Object copy = read(write(o));
            assertEquals(o, copy);
            assertSame(o.getClass(), copy.getClass());
            assertEquals(o.toString(), copy.toString());
        }
        assertSame(MaybeEmptyDayRanges.getEmpty(), read(write(MaybeEmptyDayRanges.getEmpty())));
    }

    private static void assertRejected(byte[] bytes) throws Exception {
        try {
            read(bytes);
            fail("Corrupt stream was accepted");
        } catch (InvalidObjectException expected) {
            // expected
        }
    }

    /** A Day's proxy ends with dayOfMonth, monthOfYear and the 2-byte year. */
    @Test public void corruptStreamsAreRejected() throws Exception {
        byte[] bytes = write(Day.of(2023, 2, 28));
        assertEquals(28, bytes[bytes.length - 4]);
        bytes[bytes.length - 4] = 29;  // 2023-02-29 does not exist
        assertRejected(bytes);

        // The last day of a DayRange is written last; moving it before the first is rejected.
        bytes = write(range("2024-01-05", "2024-01-06"));
        assertEquals(6, bytes[bytes.length - 4]);
        bytes[bytes.length - 4] = 4;
        assertRejected(bytes);

        // A monthly set must end the day before its start day of the next month.
        bytes = write(DayRanges.of(range("2024-01-15", "2024-02-14")));
        assertEquals(14, bytes[bytes.length - 4]);
        bytes[bytes.length - 4] = 13;
        assertRejected(bytes);

        // Weekly and yearly sets must cover whole weeks and years.
        bytes = write(DayRanges.of(range("2024-01-01", "2024-01-07")));
        assertEquals(7, bytes[bytes.length - 4]);
        bytes[bytes.length - 4] = 6;
        assertRejected(bytes);
        bytes = write(DayRanges.of(range("2023-04-01", "2024-03-31")));
        assertEquals(31, bytes[bytes.length - 4]);
        bytes[bytes.length - 4] = 30;
        assertRejected(bytes);

        // A DayTime's proxy ends with dayOfMonth, hour, minute, monthOfYear and the year.
        bytes = write(DayTime.of(2024, 1, 1, 10, 0));
        assertEquals(10, bytes[bytes.length - 5]);
        bytes[bytes.length - 5] = 24;
        assertRejected(bytes);

        // An explicit set whose second range (each Day: 10 bytes with the back-reference) is moved
        // to overlap the first.
        bytes = write(DayRanges.of(range("2024-01-01", "2024-01-03"), range("2024-01-09", "2024-01-10")));
        assertEquals(9, bytes[bytes.length - 14]);
        assertEquals(10, bytes[bytes.length - 4]);
        bytes[bytes.length - 14] = 5;
        bytes[bytes.length - 4] = 6;
        assertEquals(range("2024-01-05", "2024-01-06"), ((DayRanges) read(bytes)).get(1));
        bytes[bytes.length - 14] = 3;
        bytes[bytes.length - 4] = 4;
        assertRejected(bytes);
    }

}

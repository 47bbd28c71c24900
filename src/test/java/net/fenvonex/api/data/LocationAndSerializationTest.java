/*
 * Checks the input rules for station ids, postal codes and long-lats, what a DataSets returns for
 * a spec with data, with a recorded failure or never added, and that requests, locations and data
 * sets survive Java serialization. Objects are written to a byte array and read back; the last
 * test edits those bytes so that reading meets an invalid value and must fail.
 */
package net.fenvonex.api.data;

import static net.fenvonex.api.data.DatedDataSetTransformTest.d;
import static net.fenvonex.api.data.DatedDataSetTransformTest.daily;
import static net.fenvonex.api.data.DatedDataSetTransformTest.r;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import net.fenvonex.api.Failure;
import net.fenvonex.api.data.impl.MonthlyBreakdown;
import net.fenvonex.api.data.impl.WeeklyBreakdown;
import net.fenvonex.api.data.impl.YearlyBreakdown;
import net.fenvonex.geo.LongLat;
import net.fenvonex.time.DayOfWeek;
import net.fenvonex.time.StartOfMonth;

/**
 * Location validation, the results of a data request per spec, and serialization.
 */
public class LocationAndSerializationTest {

	@Test
	public void stationIdsAreTrimmedAndChecked() {
		// Whitespace at either end, tab included, is trimmed before the check.
		assertEquals("EGLL", Location.stationId(" EGLL\t").stationId());
		char[] sixty = new char[60];
		Arrays.fill(sixty, 'a');
		// 60 characters pass after trimming; one more is refused, as are empty or blank ids, inner
		// spaces and punctuation.
		assertEquals(60, Location.stationId(new String(sixty) + " ").stationId().length());
		for (String bad : new String[] { "", "   ", "EG LL", "EGLL!", new String(sixty) + "b" }) {
			assertThrows(bad, IllegalArgumentException.class, () -> Location.stationId(bad));
		}
		// null gives NullPointerException rather than IllegalArgumentException.
		assertThrows(NullPointerException.class, () -> Location.stationId(null));
	}

	@Test
	public void postalCodesAndLongLatsAreChecked() {
		assertEquals("SW1A 1AA", Location.postalCode(" SW1A 1AA ", "GB").postalCode());
		assertEquals("10036-1234", Location.postalCode("10036-1234", "US").postalCode());
		for (String bad : new String[] { "", "  ", "100#36", "12345678901234567" }) {
			assertThrows(bad, IllegalArgumentException.class, () -> Location.postalCode(bad, "US"));
		}
		// Country codes must be two upper-case letters: lower case, three letters, one letter and
		// a digit are refused.
		for (String bad : new String[] { "us", "USA", "U", "U1" }) {
			assertThrows(bad, IllegalArgumentException.class, () -> Location.postalCode("10036", bad));
		}
		assertThrows(NullPointerException.class, () -> Location.postalCode("10036", null));
		assertThrows(NullPointerException.class, () -> Location.longLat(null));
	}

	@Test
	public void onlyTheLibraryCanExtendTheTokenCheckedClasses() {
		// The constructor refuses a fresh Object as its argument with IllegalArgumentException, so
		// classes outside the library cannot extend it.
		assertThrows(IllegalArgumentException.class, () -> new GeographicLocation(new Object()) {
			@Override
			protected boolean _equalsLocation(Location other) {
				return false;
			}

			@Override
			protected int _hashCodeImpl() {
				return 0;
			}
		});
	}

	@Test
	public void dataSetsGiveTheDataOrTheFailureOfEachSpec() {
		DatedDataSpec good = new DatedDataSpec(Calculation.heatingDegreeDays(Temperature.celsius(15.5)),
				new MonthlyBreakdown(Period.latestValues(12)));
		DatedDataSpec failed = new DatedDataSpec(Calculation.coolingDegreeDays(Temperature.celsius(21)),
				new MonthlyBreakdown(Period.latestValues(12)));
		DatedDataSet data = daily("2024-01-01", "2024-01-02");
		DataSets sets = new DataSets.Builder().add(good, data).addFailure(failed, new Failure("SourceDataCoverage", "Too little data")).build();

		assertEquals(data, sets.getDated(good));
		try {
			// Asking for a failed spec throws SourceDataException whose message joins the
			// failure's code and text with a colon.
			sets.get(failed);
			fail();
		} catch (SourceDataException e) {
			assertEquals("SourceDataCoverage: Too little data", e.getMessage());
		}
		// This spec differs from good only in its temperature; a spec never added gives
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> sets.get(new DatedDataSpec(
				Calculation.heatingDegreeDays(Temperature.fahrenheit(65)), new MonthlyBreakdown(Period.latestValues(12)))));
	}

	private static LocationDataRequest request(Location location) {
		// Covers each breakdown kind and both period forms, including a 15th-of-month start and a
		// partial latest year.
		return new LocationDataRequest(location, new DataSpecs(
				new DatedDataSpec(Calculation.heatingDegreeDays(Temperature.celsius(15.5)),
						new WeeklyBreakdown(Period.latestValues(4), DayOfWeek.SUNDAY)),
				new DatedDataSpec(Calculation.coolingDegreeDays(Temperature.fahrenheit(65)),
						new MonthlyBreakdown(Period.dayRange(r("2023-01-01", "2023-12-31")), StartOfMonth.of(15))),
				new DatedDataSpec(Calculation.heatingDegreeDays(Temperature.celsius(12)),
						new YearlyBreakdown(Period.latestValues(2)).withAllowPartialLatest(true))));
	}

	private static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		// Closing flushes the object stream's buffer, so toByteArray holds the whole stream.
		out.close();
		return bytes.toByteArray();
	}

	private static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
	}

	@Test
	public void requestsLocationsAndDataSetsRoundTrip() throws Exception {
		DatedDataSet monthly = daily("2023-01-01", "2023-12-31").transformToDated(new MonthlyBreakdown(Period.latestValues(12)));
		// The daily set from 2024-02-28 to 03-01 crosses the leap day.
		Object[] objects = { request(Location.postalCode("10036", "US")), Location.stationId("EGLL"),
				Location.longLat(new LongLat(-0.45, 51.47)), monthly, daily("2024-02-28", "2024-03-01"),
				monthly.transformToAverage(AverageBreakdown.fullYears(Period.latestValues(1))) };
		for (Object o : objects) {
			Object copy = deserialize(serialize(o));
			assertEquals(o, copy);
			assertEquals(o.toString(), copy.toString());
		}
		assertEquals(d("2023-01-01"), ((DatedDataSet) deserialize(serialize(monthly))).valueAt(0).firstDay());
	}

	@Test
	public void aCorruptStreamIsRejected() throws Exception {
		byte[] bytes = serialize(request(Location.stationId("EGLL")));
		// ISO-8859-1 maps each byte to one char, so a string index is also a byte index.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int at = text.indexOf("EGLL");
		// Puts a space inside the stored station id, like the refused "EG LL", so reading must
		// throw InvalidObjectException.
		bytes[at + 2] = ' ';
		try {
			deserialize(bytes);
			fail();
		} catch (InvalidObjectException expected) {
		}
	}

}

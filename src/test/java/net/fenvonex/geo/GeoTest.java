/*
 * Checks the geo types by their behaviour. It covers great-circle distances between LongLat
 * points, moving a point by a Distance toward a compass direction, and converting, rounding and
 * printing a Distance. It also checks that out-of-range or non-finite values are refused and that
 * LongLat, Distance and DistanceUnit survive Java serialization. The serialization test writes an
 * object with write, edits the bytes in place with replaceDouble, and reads them back with read,
 * expecting InvalidObjectException whenever the edited values break the constructors' rules.
 */
package net.fenvonex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class GeoTest {

  /** Distance between two places, moving a point, and converting and printing distances. */
  @Test
  public void geography() {
    LongLat london = new LongLat(-0.1276, 51.5072);
    LongLat paris = new LongLat(2.3522, 48.8566);
    Distance distance = london.distanceTo(paris);
    assertEquals(343.53, distance.inKilometres().value(), 0.01);
    // Distance is symmetric: reversing the two points may change the value by at most 1e-6.
    assertEquals(distance.value(), paris.distanceTo(london).value(), 1e-6);
    assertEquals(213.46, distance.inMiles().value(), 0.01);
    // intValue rounds rather than truncates, so 343.53 km gives 344.
    assertEquals(344, distance.inKilometres().intValue());

    // 111.195 km is one degree of latitude.
    Distance degree = Distance.kilometres(111.19510117748394);
    assertEquals(52.5072, london.north(degree).latitude(), 1e-9);
    assertEquals(50.5072, london.south(degree).latitude(), 1e-9);
    assertEquals(-0.1276, london.north(degree).longitude(), 0.0);
    // On the equator one degree of longitude is as long as one degree of latitude. East and west
    // therefore shift longitude by exactly 1, and measuring back to the moved point gives that
    // same length.
    LongLat equator = new LongLat(10, 0);
    assertEquals(11, equator.east(degree).longitude(), 1e-9);
    assertEquals(9, equator.west(degree).longitude(), 1e-9);
    assertEquals(1.0, equator.distanceTo(equator.east(degree)).inKilometres().value() / 111.19510117748394, 1e-9);

    assertEquals(5280, Distance.miles(1).inFeet().value(), 1e-9);
    assertEquals(Distance.kilometres(1), Distance.metres(1000).inKilometres());
    assertEquals(1609.344, Distance.miles(1).inMetres().value(), 1e-6);
    assertEquals(Distance.feet(3), Distance.feet(3).in(DistanceUnit.FEET));
    assertEquals("1.5 km", Distance.kilometres(1.5).toString());
    assertEquals("2 mi", Distance.miles(2).toString());
    assertEquals("0 m", Distance.metres(0).toString());
    assertEquals("kilometres", DistanceUnit.KILOMETRES.toString());
  }

  @Test
  public void edgesOfTheGlobeAndInvalidValues() {
    // Same point and antipodes: acos is clamped rather than giving NaN.
    LongLat p = new LongLat(-73.98, 40.75);
    assertEquals(0, p.distanceTo(p).value(), 1e-3);
    // Half the circumference: 180 × 111.19510117748394 km gives 20015.118 km, the distance between
    // two equator points 180 degrees apart.
    assertEquals(20015.118, new LongLat(0, 0).distanceTo(new LongLat(180, 0)).inKilometres().value(), 1e-3);
    // East wraps at the antimeridian; north stops at the pole; a small overshoot is clamped.
    Distance tenDegrees = Distance.kilometres(1111.9510117748394);
    // Ten degrees east from 175 would give 185, which wraps to -175. West mirrors this from -175
    // to 175.
    assertEquals(-175, new LongLat(175, 0).east(tenDegrees).longitude(), 1e-9);
    assertEquals(175, new LongLat(-175, 0).west(tenDegrees).longitude(), 1e-9);
    assertEquals(90, new LongLat(0, 85).north(tenDegrees).latitude(), 0.0);
    assertEquals(-90, new LongLat(0, -85).south(tenDegrees).latitude(), 0.0);
    // 180.0005 is taken as 180, while 180.01 in the loop below is refused, so the clamping
    // tolerance lies between those two overshoots.
    assertEquals(180, new LongLat(180.0005, 0).longitude(), 0.0);

    for (double[] bad : new double[][] {{180.01, 0}, {0, -90.01}, {Double.NaN, 0}, {0, Double.POSITIVE_INFINITY}}) {
      try {
        new LongLat(bad[0], bad[1]);
        fail("Accepted " + bad[0] + ", " + bad[1]);
      } catch (IllegalArgumentException expected) {
        // expected
      }
    }
    for (double bad : new double[] {Double.NaN, Double.NEGATIVE_INFINITY}) {
      try {
        Distance.metres(bad);
        fail("Accepted " + bad);
      } catch (IllegalArgumentException expected) {
        // expected
      }
    }
    // Halves round to even; values beyond int throw.
    assertEquals(2, Distance.metres(2.5).intValue());
    assertEquals(4, Distance.metres(3.5).intValue());
    try {
      // 3e9 is above Integer.MAX_VALUE (2147483647), so the rounded value does not fit an int and
      // IllegalStateException is expected.
      Distance.metres(3e9).intValue();
      fail();
    } catch (IllegalStateException expected) {
      // expected
    }
  }

  private static byte[] write(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(o);
    out.close();
    return bytes.toByteArray();
  }

  private static Object read(byte[] bytes) throws Exception {
    return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }

  /** Replaces the 8 bytes of the double from with those of to. */
  private static void replaceDouble(byte[] bytes, double from, double to) {
    // The pattern uses the canonical bits of from, and the replacement uses the raw bits of to, so
    // a NaN is written with its exact bits.
    long fromBits = Double.doubleToLongBits(from);
    long toBits = Double.doubleToRawLongBits(to);
    // Slides over every 8-byte window, most significant byte first, which is the big-endian order
    // ObjectOutputStream writes doubles in. The labelled continue moves to the next start position
    // at the first mismatching byte, and only the first full match is replaced.
    outer:
    for (int i = 0; i + 8 <= bytes.length; i++) {
      for (int j = 0; j < 8; j++) {
        if (bytes[i + j] != (byte) (fromBits >>> (56 - 8 * j))) { continue outer; }
      }
      for (int j = 0; j < 8; j++) { bytes[i + j] = (byte) (toBits >>> (56 - 8 * j)); }
      return;
    }
    fail("double not found in stream");
  }

  @Test
  public void serializationRoundTripAndCorruptStreams() throws Exception {
    Object[] objects = {Distance.kilometres(1.5), new LongLat(-0.1276, 51.5072), DistanceUnit.MILES};
    for (Object o : objects) {
      assertEquals(o, read(write(o)));
    }
    // A NaN distance is rejected by Distance.readResolve, and an out-of-range latitude by LongLat.
    byte[] bytes = write(Distance.kilometres(1.5));
    replaceDouble(bytes, 1.5, 2.5);
    assertEquals(Distance.kilometres(2.5), read(bytes));
    // The array already holds 2.5 from the edit above, so 2.5 is the value searched for here.
    replaceDouble(bytes, 2.5, Double.NaN);
    try {
      read(bytes);
      fail("NaN distance accepted");
    } catch (InvalidObjectException expected) {
      // expected
    }
    // A null unit, written by swapping the enum for null, is rejected too.
    ByteArrayOutputStream nullUnit = new ByteArrayOutputStream();
    // The instance initializer turns replacement on, and replaceObject then writes null wherever a
    // DistanceUnit would go, so the Distance is stored without its unit.
    ObjectOutputStream out = new ObjectOutputStream(nullUnit) {
      { enableReplaceObject(true); }

      @Override
      protected Object replaceObject(Object o) {
        return o instanceof DistanceUnit ? null : o;
      }
    };
    out.writeObject(Distance.metres(3));
    out.close();
    try {
      read(nullUnit.toByteArray());
      fail("Null unit accepted");
    } catch (InvalidObjectException expected) {
      // expected
    }
    bytes = write(new LongLat(-0.1276, 51.5072));
    replaceDouble(bytes, 51.5072, 91);
    try {
      read(bytes);
      fail("Latitude 91 accepted");
    } catch (InvalidObjectException expected) {
      // expected
    }
  }

}

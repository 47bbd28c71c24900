package net.fenvonex.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fenvonex.geo.LongLat;

/**
 * A made-up weather station of the API server stand-in, read from stations.csv (station ID,
 * longitude, latitude, postal code, country code).
 */
final class Station {
  /** A LongLat location further than this from every station is not supported. */
  static final double MAX_DISTANCE_KM = 300;

  static final List<Station> ALL = load();

  final String id;
  final LongLat longLat;
  final String postalCode;
  final String countryCode;

  private Station(String id, LongLat longLat, String postalCode, String countryCode) {
    this.id = id;
    this.longLat = longLat;
    this.postalCode = postalCode;
    this.countryCode = countryCode;
  }

  private static List<Station> load() {
    InputStream in = Station.class.getResourceAsStream("stations.csv");
    if (in == null) {
      throw new IllegalStateException("stations.csv not found beside " + Station.class.getName());
    }
    List<Station> stations = new ArrayList<Station>();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("#")) {
            continue;
          }
          String[] f = line.split(",");
          if (f.length != 5) {
            throw new IllegalStateException("Bad line in stations.csv: " + line);
          }
          stations.add(new Station(f[0].trim(),
              new LongLat(Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim())),
              f[3].trim(), f[4].trim()));
        }
      } finally {
        reader.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Could not read stations.csv", e);
    }
    return Collections.unmodifiableList(stations);
  }

  /** The station with this ID (case-insensitive), or null. */
  static Station byIdOrNull(String stationId) {
    for (Station s : ALL) {
      if (s.id.equalsIgnoreCase(stationId)) {
        return s;
      }
    }
    return null;
  }

  /** The station for this postal code in this country (case and spaces ignored), or null. */
  static Station byPostalCodeOrNull(String postalCode, String countryCode) {
    String wanted = normalizePostalCode(postalCode);
    for (Station s : ALL) {
      if (s.countryCode.equalsIgnoreCase(countryCode)
          && normalizePostalCode(s.postalCode).equals(wanted)) {
        return s;
      }
    }
    return null;
  }

  private static String normalizePostalCode(String postalCode) {
    return postalCode.replace(" ", "").toUpperCase(Locale.ROOT);
  }

  /** The nearest station, or null if none is within MAX_DISTANCE_KM. */
  static Station nearestOrNull(LongLat target) {
    Station nearest = null;
    double nearestKm = Double.MAX_VALUE;
    for (Station s : ALL) {
      double km = kmBetween(s.longLat, target);
      if (km < nearestKm) {
        nearest = s;
        nearestKm = km;
      }
    }
    return nearestKm <= MAX_DISTANCE_KM ? nearest : null;
  }

  static double kmBetween(LongLat a, LongLat b) {
    return a.distanceTo(b).inKilometres().value();
  }
}

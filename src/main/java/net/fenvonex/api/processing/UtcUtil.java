/*
 * Creates date formats that use US locale conventions and a fixed zero-offset time zone with no
 * daylight saving.
 */
package net.fenvonex.api.processing;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

final class UtcUtil {
  private UtcUtil() {
  }

  private static TimeZone newUtcTimeZone() {
    // A fresh zone and format are built on each call, so callers never share a SimpleDateFormat
    // instance.
    return new SimpleTimeZone(0, "net.fenvonex.api.processing.UtcUtil.UTC");
  }

  static DateFormat newUtcDateFormat(String pattern) {
    DateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(newUtcTimeZone());
    return f;
  }
}

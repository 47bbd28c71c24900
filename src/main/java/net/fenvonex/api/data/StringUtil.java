/*
 * Each static method passes its arguments unchanged to one shared Request.StringUtil instance and
 * returns its result, so code in this package never creates one.
 */
package net.fenvonex.api.data;

import net.fenvonex.api.Request;

/*
 * Gives this package access to Request.StringUtil for log-safe strings.
 */
final class StringUtil extends Request {

  private static final Request.StringUtil INSTANCE = new Request.StringUtil();

  /**
   * Private, so the class is reached only through its static methods.
   */
  private StringUtil() {}

  static String getLogSafe(String s, int maxLength) {
    return INSTANCE.getLogSafe(s, maxLength);
  }

  static String getLogSafe(String s) {
    return INSTANCE.getLogSafe(s);
  }

  static boolean isAlphanumeric(char c) {
    return INSTANCE.isAlphanumeric(c);
  }

}

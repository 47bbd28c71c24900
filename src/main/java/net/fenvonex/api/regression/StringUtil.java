/*
 * Lends this package the helpers of Request's nested StringUtil, reached by extending Request,
 * with each static method forwarding to one shared instance.
 */
package net.fenvonex.api.regression;

import net.fenvonex.api.Request;

final class StringUtil extends Request {
  private static final Request.StringUtil INSTANCE = new Request.StringUtil();

  private StringUtil() {
  }

  public static boolean isAlphanumeric(char c) {
    return INSTANCE.isAlphanumeric(c);
  }

  public static String getLogSafe(String s, int maxLength) {
    return INSTANCE.getLogSafe(s, maxLength);
  }
}

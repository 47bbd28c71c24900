package net.fenvonex.api;

/**The base class of every request that can be sent to the fenvonex.net API.
 * <p>This class is part of the "public-facing" API for the fenvonex.net
 * online service.</p>
 */
public abstract class Request {

  /**
   * Helpers for putting caller-supplied strings into exception messages. Nested here so that each
   * package reaches it through its own StringUtil, which extends Request.
   */
  protected static class StringUtil {

    private static final int DEFAULT_MAX_LENGTH = 100;

    public StringUtil() {
    }

    /**
     * Returns null as "null", a quoted copy of s with control characters shown as '?', and
     * everything past maxLength characters cut and replaced by "...".
     */
    public String getLogSafe(String s, int maxLength) {
      if (s == null) {
        return "null";
      }
      StringBuilder sb = new StringBuilder(Math.min(s.length(), maxLength) + 5);
      sb.append('"');
      for (int i = 0, len = Math.min(s.length(), maxLength); i < len; i++) {
        char c = s.charAt(i);
        sb.append(Character.isISOControl(c) ? '?' : c);
      }
      sb.append('"');
      if (s.length() > maxLength) {
        sb.append("...");
      }
      return sb.toString();
    }

    public String getLogSafe(String s) {
      return getLogSafe(s, DEFAULT_MAX_LENGTH);
    }

    /**
     * True for the ASCII letters and digits only.
     */
    public boolean isAlphanumeric(char c) {
      return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
          || (c >= '0' && c <= '9');
    }
  }
}

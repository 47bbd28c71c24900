package net.fenvonex.time;

import net.fenvonex.api.Request;

/*
 * Gives this package access to Request.StringUtil for log-safe strings.
 */
final class StringUtil extends Request {

    private static final Request.StringUtil INSTANCE = new Request.StringUtil();

    /**
     * The constructor is private, so this class is never instantiated outside itself.
     */
    private StringUtil() {}

    public static String getLogSafe(String s, int maxLength) {
        return INSTANCE.getLogSafe(s, maxLength);
    }

    public static String getLogSafe(String s) { return INSTANCE.getLogSafe(s); }

}

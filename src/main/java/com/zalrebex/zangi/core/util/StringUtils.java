/*
 * Static string helpers: null-tolerant emptiness checks, number parsing that falls back to the
 * caller's default, random letters-and-digits ids, and a lookup of the dialer's remembered number
 * in the engine's configuration service. The to* methods and isNullOrEmpty only forward to their
 * counterparts, so each behavior lives in one place.
 */
package com.zalrebex.zangi.core.util;

import com.zalrebex.zangi.ZangiEngine;

import java.security.SecureRandom;

/** Small string helpers: emptiness checks, number parsing with a default, random ids. */
public final class StringUtils {
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One SecureRandom, created at class load, is shared by every generated id.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static String empty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static long parseLong(String s, long def) {
        if (s == null) return def;
        try {
            // Trimming first means " 42 " parses to 42. An empty, non-numeric or out-of-range
            // string such as "9999999999999999999" throws NumberFormatException and yields def.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLong(String s, long def) {
        return parseLong(s, def);
    }

    public static int parseInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int toInt(String s, int def) {
        return parseInt(s, def);
    }

    /** A random letters-and-digits string of the given length. */
    public static String generateString(int length) {
        StringBuilder sb = new StringBuilder(length);
        // Each character is drawn on its own from the 62 symbols, so a length of 0 gives an empty
        // string and two calls can, rarely, produce the same id.
        for (int i = 0; i < length; i++) sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        return sb.toString();
    }

    /** The number the dialer offers again: the last one called. */
    public static String getDefaultNumber() {
        return ZangiEngine.getInstance().getConfigurationService().getString(Constants.IDENTITI_CALL_NUMBER, "");
    }
}

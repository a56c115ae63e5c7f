package com.zalrebex.zangi.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Phone numbers and user ids: the signed-in user's number and country, turning numbers and JIDs
 * ("37455123456@domain") into plain international digits and back, display formatting (libphonenumber), and a few
 * message helpers that sit with them (file sizes, voice waveforms, the missed-call counts).
 */
public final class PhoneNumbers {
    private static final String TAG = PhoneNumbers.class.getSimpleName();
    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();
    private static final int WAVEFORM_SIZE = 50;
    private static final String MISSED_CALLS_PREFS = "MISSED_CALL_MAP" + ".com.beint.zangi.core.c.b";

    /** Width of the app's alert dialogs. */
    public static final int DIALOG_WIDTH = Constants.ALERT_DIALOG_WIDTH;

    /** Whether a number belongs to a Zangi user. */
    public enum ZangiStatus {
        ZANGI,
        NOT_ZANGI,
        INVALID,
        NOT_CONNECTED
    }

    public interface ZangiCheckCallback {
        void onResult(ZangiStatus zangiStatus);
    }

    private PhoneNumbers() {
    }

    // ---- the signed-in user ----

    private static String setting(String key) {
        try {
            return ZangiEngine.getInstance().getConfigurationService().getString(key, null);
        } catch (RuntimeException e) {
            Logger.w(TAG, "settings not ready: ", e);
            return null;
        }
    }

    /** The user's id (the number without "+"), or null before registration. */
    public static String getDisplayName() {
        return setting(Constants.IDENTITY_USERNAME);
    }

    public static String getDisplayNameOrDefault(String def) {
        String name = getDisplayName();
        return TextUtils.isEmpty(name) ? def : name;
    }

    public static String getCurrentUserNumber() {
        return getDisplayName();
    }

    public static String getUserNumber() {
        return getDisplayName();
    }

    public static String getLocalNumber(String def) {
        return getDisplayNameOrDefault(def);
    }

    /** The user's country (ISO region code, e.g. "AM"), chosen at registration; else the device's country. */
    /** The user's country calling code ("1", "374"), saved at registration; else the device country's. */
    public static String getZipCode() {
        return getZipCodeOrDefault(String.valueOf(UTIL.getCountryCodeForRegion(Locale.getDefault().getCountry())));
    }

    public static String getZipCodeOrDefault(String def) {
        String zip = setting(Constants.IDENTITY_ZIP_CODE);
        return TextUtils.isEmpty(zip) ? def : zip;
    }

    public static String getCountryCode() {
        return getZipCode();
    }

    public static String getDefaultRegion() {
        return getZipCode();
    }

    public static String getDefaultRegionCode() {
        return getZipCode();
    }

    // ---- ids and JIDs ----

    /** The part of a JID before "@" (the number or group id). */
    public static String getNumberFromJid(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    public static String numberFromJid(String jid) { return getNumberFromJid(jid); }

    public static String removeSuffix(String jid) { return getNumberFromJid(jid); }

    public static String removeDomainSuffix(String jid) { return getNumberFromJid(jid); }

    public static String stripDomainSuffix(String jid) { return getNumberFromJid(jid); }

    public static String removeJidDomain(String jid) { return getNumberFromJid(jid); }

    public static String getNumberFromAddress(String address) { return getNumberFromJid(address); }

    public static String getShortNumber(String userId) { return getNumberFromJid(userId); }

    /** A JID or number as the user id: no domain and no leading "+" or other symbols. */
    public static String stripLeadingSymbols(String number) {
        String n = getNumberFromJid(number);
        if (n == null) return null;
        int i = 0;
        while (i < n.length() && !Character.isLetterOrDigit(n.charAt(i))) i++;
        return n.substring(i);
    }

    public static String normalize(String jid) { return stripLeadingSymbols(jid); }

    public static String normalizeNumber(String number) { return stripLeadingSymbols(number); }

    /** A full number ("+374 55 123456") as the user id ("37455123456"). */
    public static String getNumberFromFullNumber(String fullNumber) {
        return cleanNumber(fullNumber);
    }

    /** Only the digits of a number or JID. */
    public static String cleanNumber(String number) {
        String n = getNumberFromJid(number);
        if (n == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    public static String addPlusPrefix(String number) {
        String n = stripLeadingSymbols(number);
        if (TextUtils.isEmpty(n) || isShortCode(n)) return n;
        return "+" + n;
    }

    /** A short code is a short all-digit id (service numbers, group ids), not a phone number. */
    public static boolean isShortCode(String number) {
        String n = getNumberFromJid(number);
        if (TextUtils.isEmpty(n)) return false;
        for (int i = 0; i < n.length(); i++) {
            if (!Character.isDigit(n.charAt(i))) return false;
        }
        return n.length() < 7;
    }

    public static boolean isSpecialNumber(String number) {
        return isShortCode(number);
    }

    // ---- international forms ----

    private static String region(String zipCode) {
        if (TextUtils.isEmpty(zipCode)) return Locale.getDefault().getCountry();
        String digits = zipCode.startsWith("+") ? zipCode.substring(1) : zipCode; // the code fields show "+1"
        if (!digits.isEmpty() && TextUtils.isDigitsOnly(digits)) return UTIL.getRegionCodeForCountryCode(Integer.parseInt(digits));
        return zipCode.toUpperCase(Locale.ROOT);
    }

    private static Phonenumber.PhoneNumber parse(String number, String zipCode) {
        String n = getNumberFromJid(number);
        if (TextUtils.isEmpty(n)) return null;
        n = n.trim();
        if (n.startsWith("00")) n = "+" + n.substring(2);
        try {
            return UTIL.parse(n, region(zipCode));
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * A number as the user id: international digits without "+", the local number completed with the country of
     * zipCode. Short codes come back as they are. Null if it is no number; with strict, also if it cannot be a number.
     */
    public static String toNumberWithoutPlus(String number, String zipCode, boolean strict) {
        if (isShortCode(number)) return getNumberFromJid(number);
        Phonenumber.PhoneNumber p = parse(number, zipCode);
        if (p == null || (strict && !UTIL.isPossibleNumber(p))) return null;
        return UTIL.format(p, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
    }

    public static String normalizeNumber(String number, String zipCode, boolean strict) {
        return toNumberWithoutPlus(number, zipCode, strict);
    }

    /** The E.164 form ("+37455123456"), or null if it is no number. */
    public static String toE164Number(String number, String zipCode, boolean strict) {
        String n = toNumberWithoutPlus(number, zipCode, strict);
        return n == null || isShortCode(n) ? n : "+" + n;
    }

    public static String toE164(String number, String zipCode) {
        return toE164Number(number, zipCode, false);
    }

    /** A number as the app compares and looks it up, E.164 ("+37455123456"); the input itself if it is no number. */
    public static String formatNumber(String number, String zipCode, boolean strict) {
        return formatNumber(number, zipCode, strict, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /** A number in a format, INTERNATIONAL for display ("+374 55 123456"); the input itself if it is no number. */
    public static String formatNumber(String number, String zipCode, boolean strict, PhoneNumberUtil.PhoneNumberFormat format) {
        if (number == null || isShortCode(number)) return getNumberFromJid(number);
        String n = getNumberFromJid(number);
        String digits = cleanNumber(n);
        if (!n.trim().startsWith("+") && !n.trim().startsWith("00") && !TextUtils.isEmpty(digits) && isUserId(digits)) {
            n = "+" + digits;
        }
        Phonenumber.PhoneNumber p = parse(n, zipCode);
        if (p == null || (strict && !UTIL.isPossibleNumber(p))) return n;
        return UTIL.format(p, format);
    }

    public static String formatNumber(String number) {
        return formatNumber(number, getZipCode(), false);
    }

    /** Whether plain digits read as an international number (a user id) rather than a local one. */
    private static boolean isUserId(String digits) {
        try {
            return UTIL.isPossibleNumber(UTIL.parse("+" + digits, "ZZ"));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** Asks the backend whether number is a Zangi user; the answer comes on the main thread. */
    public static void checkZangiStatusAsync(final String number, final ZangiCheckCallback callback, Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        final String id = toNumberWithoutPlus(number, getZipCode(), true);
        if (id == null) {
            callback.onResult(ZangiStatus.INVALID);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZangiStatus status;
                try {
                    ServiceResult<List<String>> result = ZangiHttpService.getInstance().checkNumbers(Collections.singletonList(id), false);
                    if (result == null || !result.isOk()) {
                        status = ZangiStatus.NOT_CONNECTED;
                    } else {
                        status = result.getBody() != null && result.getBody().contains(id) ? ZangiStatus.ZANGI : ZangiStatus.NOT_ZANGI;
                    }
                } catch (RuntimeException e) {
                    Logger.e(TAG, "checkZangiStatusAsync: ", e);
                    status = ZangiStatus.NOT_CONNECTED;
                }
                final ZangiStatus answer = status;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(answer);
                    }
                });
            }
        }, "ZangiStatusCheck").start();
    }

    // ---- other helpers kept here ----

    /** The sticker language for a device language code ("iw" is "he", "in" is "id", "ji" is "yi"). */
    public static String normalizeLanguage(String language) {
        if (language == null) return "en";
        switch (language) {
            case "iw": return "he";
            case "in": return "id";
            case "ji": return "yi";
            default: return language;
        }
    }

    /** A byte count as text: "512 B", "1.5 KB", "2.3 MB". */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The static-map image size for the screen's density, "WIDTHxHEIGHT". */
    public static String getImageSizeForDensity(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int scale = density >= 2 ? 2 : 1;
        return (300 * scale) + "x" + (200 * scale);
    }

    /** A voice message's waveform when it has none. */
    public static byte[] emptyWaveform() {
        return new byte[WAVEFORM_SIZE];
    }

    public static byte[] createZeroBytes() {
        return emptyWaveform();
    }

    /** A voice message's waveform from its info text, written as Arrays.toString(byte[]) ("[1, 5, 12]"). */
    public static byte[] decodeWaveform(String info) {
        if (info == null) return emptyWaveform();
        String body = info.trim();
        if (body.startsWith("[")) body = body.substring(1);
        if (body.endsWith("]")) body = body.substring(0, body.length() - 1);
        if (body.trim().isEmpty()) return emptyWaveform();
        String[] parts = body.split(",");
        byte[] out = new byte[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) out[i] = Byte.parseByte(parts[i].trim());
        } catch (NumberFormatException e) {
            return emptyWaveform();
        }
        return out;
    }

    public static byte[] jsonToBytes(String info) {
        return decodeWaveform(info);
    }

    /** Missed calls per number, kept in the app's preferences. */
    public static Map<String, Integer> loadMissedCallMap(Context context) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        SharedPreferences prefs = context.getSharedPreferences(MISSED_CALLS_PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject json = new JSONObject(prefs.getString("map", "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getInt(key));
            }
        } catch (Exception e) {
            Logger.e(TAG, "loadMissedCallMap: ", e);
        }
        return map;
    }

    public static void saveMissedCallMap(Map<String, Integer> map, Context context) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Integer> e : map.entrySet()) json.put(e.getKey(), e.getValue());
        } catch (Exception e) {
            Logger.e(TAG, "saveMissedCallMap: ", e);
        }
        context.getSharedPreferences(MISSED_CALLS_PREFS, Context.MODE_PRIVATE).edit().putString("map", json.toString()).apply();
    }
}

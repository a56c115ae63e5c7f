package com.zalrebex.zangi.core.util.text;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/** Finds links in message text. */
public final class LinkParser {
    private LinkParser() {
    }

    /** The web links in the text (empty when none). */
    public static URLSpan[] findUrls(String text) {
        if (text == null || text.isEmpty()) return new URLSpan[0];
        SpannableString s = new SpannableString(text);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        return s.getSpans(0, s.length(), URLSpan.class);
    }

    /** True when the text is just a phone number (digits, maybe spaced or dashed). */
    public static boolean isPhoneNumber(String text) {
        if (text == null) return false;
        String digits = text.replaceAll("[\\s\\-()]", "");
        return digits.length() >= 3 && digits.length() <= 16 && digits.matches("\\d+");
    }
}

package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Sizes (dp to px, the screen), number and price formatting for display, search highlighting and flag images. */
public final class DimenUtils {
    /** How many items the gallery lets one pick at once. */
    private static final int MAX_SELECTED_COUNT = 10;
    private static final int HIGHLIGHT_COLOR = Color.rgb(0x2b, 0x9a, 0xf3);

    /** What a conversation id names. */
    public enum ConversationType {
        SINGLE_CONVERSATION,
        GROUP_CONVERSATION
    }

    private DimenUtils() {
    }

    // ---- sizes ----

    public static int dpToPx(int dp) {
        return dpToPx((float) dp, Resources.getSystem());
    }

    public static int dpToPx(float dp) {
        return dpToPx(dp, Resources.getSystem());
    }

    public static int dpToPx(float dp, Resources resources) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }

    public static int dpToPx(Resources resources, int dp) {
        return dpToPx((float) dp, resources);
    }

    public static int dpToPixels(int dp) {
        return dpToPx(dp);
    }

    public static int toPx(int dp) {
        return dpToPx(dp);
    }

    /** The screen's width and height in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return new int[]{m.widthPixels, m.heightPixels};
    }

    /** The display's full height in pixels (with the system bars). */
    public static int getDisplaySize(Activity activity) {
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        return m.heightPixels;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    // ---- numbers and prices ----

    public static double round(double value, int places) {
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundTo(double value, int places) {
        return round(value, places);
    }

    /** Milliseconds as whole seconds, rounded. */
    public static int toSeconds(long millis) {
        return (int) ((millis + 500) / 1000);
    }

    /** Only the digits of a text. */
    public static String formatDigits(String text) {
        return text == null ? "" : PhoneNumbers.cleanNumber(text);
    }

    public static String formatPhoneCode(Object phoneCode) {
        return phoneCode == null ? "" : formatDigits(String.valueOf(phoneCode));
    }

    /** A country calling code as "+374". */
    public static String formatCountryCode(String code) {
        return "+" + formatDigits(code);
    }

    /** What the dialer keeps of typed text: digits, '+', '*' and '#'. */
    public static String normalizeDigits(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') sb.append(c);
        }
        return sb.toString();
    }

    /** A member JID or number as the plain user id. */
    public static String normalizeNumber(String jid) {
        return PhoneNumbers.stripLeadingSymbols(jid);
    }

    /** A number grouped for display, without the leading "+" (callers put it where they want it). */
    public static String formatNumber(String number) {
        String f = formatDisplayNumber(number);
        return f != null && f.startsWith("+") ? f.substring(1) : f;
    }

    public static String formatPhoneNumber(String number) {
        return formatNumber(number);
    }

    /** A remote party (number or JID) for the call screens, "+374 55 123456". */
    public static String formatDisplayNumber(String remoteId) {
        return PhoneNumbers.formatNumber(remoteId, PhoneNumbers.getZipCode(), false, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /** The number to dial for a number in the app's internal form (without "+"). */
    public static String toCallNumber(String number) {
        return PhoneNumbers.stripLeadingSymbols(number);
    }

    public static boolean isValidNumber(String number) {
        String d = formatDigits(number);
        return !TextUtils.isEmpty(number) && d.length() >= 4 && d.length() <= 15 && d.length() == number.replace("+", "").trim().length();
    }

    public static boolean isValidPhoneNumber(String number) {
        return isValidNumber(number) && formatDigits(number).length() >= 5;
    }

    public static boolean hasNoSpaces(String text) {
        return text != null && !text.matches(".*\\s.*");
    }

    public static String formatName(String name) {
        return name == null ? "" : name.trim();
    }

    public static String formatDisplayName(String name) {
        return formatName(name);
    }

    public static ConversationType getConversationType(String id) {
        return id != null && id.startsWith("gid") ? ConversationType.GROUP_CONVERSATION : ConversationType.SINGLE_CONVERSATION;
    }

    public static int getMaxSelectedCount() {
        return MAX_SELECTED_COUNT;
    }

    public static int getMaxSelectionCount() {
        return MAX_SELECTED_COUNT;
    }

    // ---- labels ----

    public static String getCallTypeText(CallType type, Context context) {
        if (type == CallType.INCOMING) return context.getString(R.string.string_call_incoming);
        if (type == CallType.OUTGOING) return context.getString(R.string.string_call_outgoing);
        if (type == null) return "";
        String name = type.name().replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** A phone number's label: a contacts type code ("2") as its localized name, else the label itself. */
    public static String getLocalizedLabel(String label, Context context) {
        if (TextUtils.isEmpty(label)) return "";
        if (TextUtils.isDigitsOnly(label)) {
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), Integer.parseInt(label), "").toString();
        }
        return label;
    }

    public static String getLabelText(String label, Context context) {
        return getLocalizedLabel(label, context);
    }

    public static String getNumberTypeLabel(String numberType, Context context) {
        return getLocalizedLabel(numberType, context);
    }

    // ---- text ----

    /** Sets text with every match of searchKey (any case) in the highlight colour. */
    public static void setHighlightedText(TextView view, CharSequence text, String searchKey, TextView.BufferType type) {
        if (text == null) text = "";
        Spannable spannable = new SpannableString(text);
        if (!TextUtils.isEmpty(searchKey)) {
            String lower = text.toString().toLowerCase(Locale.getDefault());
            String key = searchKey.toLowerCase(Locale.getDefault());
            for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
                spannable.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), i, i + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(spannable, type);
    }

    public static void highlightText(TextView view, CharSequence text, String searchKey, TextView.BufferType type) {
        setHighlightedText(view, text, searchKey, type);
    }

    /** Sets a view's text with the given watcher (if any) off meanwhile, and the cursor at the end of an input. */
    public static void setTextSafe(TextView view, CharSequence text, TextWatcher pausedWatcher, TextView.BufferType type) {
        if (pausedWatcher != null) view.removeTextChangedListener(pausedWatcher);
        view.setText(text, type);
        if (view instanceof EditText) ((EditText) view).setSelection(view.getText().length());
        if (pausedWatcher != null) view.addTextChangedListener(pausedWatcher);
    }

    /** Puts text in place of an input's selection (at its cursor), with the given watcher (if any) off meanwhile. */
    public static void insertText(EditText input, CharSequence text, TextWatcher pausedWatcher) {
        if (pausedWatcher != null) input.removeTextChangedListener(pausedWatcher);
        Editable e = input.getText();
        int start = Math.max(0, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        int end = Math.max(0, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
        e.replace(start, end, text);
        if (pausedWatcher != null) input.addTextChangedListener(pausedWatcher);
    }

    // ---- images and sound ----

    /** An avatar (a Bitmap or a Drawable) as a Bitmap. */
    public static Bitmap toBitmap(Object image) {
        if (image == null || image instanceof Bitmap) return (Bitmap) image;
        Drawable d = (Drawable) image;
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) return ((BitmapDrawable) d).getBitmap();
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : dpToPx(48);
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : dpToPx(48);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return b;
    }

    /** A country's flag badge: its ISO code on a colour from the code. */
    public static Bitmap getFlagBitmap(String isoCode) {
        if (TextUtils.isEmpty(isoCode)) return null;
        String code = isoCode.toUpperCase(Locale.ROOT);
        int w = dpToPx(32), h = dpToPx(22);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        int hash = code.hashCode();
        c.drawColor(Color.rgb(80 + (hash & 0x7f), 80 + ((hash >> 7) & 0x7f), 80 + ((hash >> 14) & 0x7f)));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        p.setTextSize(h * 0.5f);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(code, w / 2f, h * 0.68f, p);
        return b;
    }

    public static Bitmap createFlagBitmap(String isoCode) {
        return getFlagBitmap(isoCode);
    }

    public static int getMaxAmplitude(MediaRecorder recorder) {
        try {
            return recorder == null ? 0 : recorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A recorder amplitude (0..32767) in decibels relative to full scale (0 at most, -90 for silence). */
    public static float amplitudeToDb(int amplitude) {
        if (amplitude <= 0) return -90f;
        return (float) Math.max(-90.0, 20.0 * Math.log10(amplitude / 32767.0));
    }
}

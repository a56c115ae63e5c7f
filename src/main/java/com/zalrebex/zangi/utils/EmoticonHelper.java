package com.zalrebex.zangi.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;

import java.util.Calendar;

/** Smiley codes (see SmileyProvider) turned into image spans or HTML &lt;img&gt; tags, and small helpers around them. */
public final class EmoticonHelper {
    private static final int THUMB_SIZE = 256;
    private static String[] codes;
    private static int[] icons;

    private EmoticonHelper() {
    }

    /**
     * Built once on first use. icons is set before codes, and codes doubles as the loaded flag.
     */
    private static synchronized void load() {
        if (codes != null) return;
        SmileyProvider provider = new SmileyProvider();
        int n = provider.getCount();
        String[] c = new String[n];
        int[] ic = new int[n];
        for (int i = 0; i < n; i++) {
            Pair<Integer, String> p = provider.getSmiley(i);
            // icons and codes are parallel arrays: index i in both is the same smiley.
            ic[i] = p.first;
            c[i] = p.second;
        }
        icons = ic;
        codes = c;
    }

    /** Index of the longest smiley code starting at pos, or -1. */
    private static int codeAt(String text, int pos) {
        load();
        int best = -1;
        for (int i = 0; i < codes.length; i++) {
            if (text.startsWith(codes[i], pos) && (best < 0 || codes[i].length() > codes[best].length())) best = i;
        }
        return best;
    }

    /** Appends text to builder with each smiley code shown as its image; true if any smiley was found. */
    public static boolean appendSmileySpans(String text, SpannableStringBuilder builder, Resources res) {
        if (text == null) return false;
        boolean found = false;
        // Smileys are drawn 20dp square, e.g. 60px at density 3.
        int size = (int) (20 * res.getDisplayMetrics().density);
        for (int pos = 0; pos < text.length(); ) {
            int idx = codeAt(text, pos);
            if (idx < 0) {
                builder.append(text.charAt(pos++));
                continue;
            }
            int start = builder.length();
            // The code text stays in the builder under the span, so copied text keeps the code.
            builder.append(codes[idx]);
            Drawable d = res.getDrawable(icons[idx], null);
            // A missing drawable leaves the code as plain text but still counts as found.
            if (d != null) {
                d.setBounds(0, 0, size, size);
                builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            pos += codes[idx].length();
            found = true;
        }
        return found;
    }

    /** Writes text as HTML into out, smiley codes as &lt;img src="drawable id"&gt; (see HtmlImageGetter); true if any smiley was found. */
    public static boolean replaceSmileysInto(String text, StringBuilder out) {
        if (text == null) return false;
        boolean found = false;
        StringBuilder plain = new StringBuilder();
        for (int pos = 0; pos < text.length(); ) {
            int idx = codeAt(text, pos);
            if (idx < 0) {
                plain.append(text.charAt(pos++));
                continue;
            }
            // Plain text is escaped in runs: flushed before each image and once at the end, so
            // trailing text is kept.
            out.append(escape(plain));
            plain.setLength(0);
            // src is the numeric drawable resource id, not a URL; the image getter has to read it
            // as one.
            out.append("<img src=\"").append(icons[idx]).append("\"/>");
            pos += codes[idx].length();
            found = true;
        }
        out.append(escape(plain));
        return found;
    }

    private static String escape(CharSequence s) {
        // Encoding comes first; replacing newlines first would turn <br> into &lt;br&gt;.
        return TextUtils.htmlEncode(s.toString()).replace("\n", "<br>");
    }

    /** The text as HTML with smileys as images, or null for null. */
    public static String toHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder();
        replaceSmileysInto(text, sb);
        return sb.toString();
    }

    /** Text with each smiley code surrounded by spaces (plain-text form for previews). */
    public static String replaceSmileys(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int pos = 0; pos < text.length(); ) {
            int idx = codeAt(text, pos);
            if (idx < 0) {
                sb.append(text.charAt(pos++));
            } else {
                // e.g. "a" + code + "b" becomes "a code b".
                sb.append(' ').append(codes[idx]).append(' ');
                pos += codes[idx].length();
            }
        }
        return sb.toString();
    }

    /** Length of the smiley code the text ends with (deleted as one unit), or 0. */
    public static int trailingSmileyLength(String text) {
        if (text == null) return 0;
        load();
        int best = 0;
        // The longest trailing code is taken, so one delete removes a whole longer code.
        for (String c : codes) {
            if (text.endsWith(c) && c.length() > best) best = c.length();
        }
        return best;
    }

    /** The name a chat is shown under: the group's name, the contact's name, else its number. */
    public static String getSenderName(Context context, Conversation conversation) {
        // A null conversation gives "", not the "unknown" string.
        if (conversation == null) return "";
        // Lookup order: group title, contact name, profile name, conversation display name, jid,
        // then "unknown".
        if (conversation.isGroup() && conversation.getGroupInfo() != null) {
            String name = conversation.getGroupInfo().getTitle();
            if (name != null && !name.isEmpty()) return name;
        }
        String jid = conversation.getJid();
        if (jid != null) {
            ZangiContact contact = NotificationEngine.getInstance().getContactService().getContactByNumber(jid);
            if (contact != null && contact.getName() != null && !contact.getName().isEmpty()) return contact.getName();
            // The null default lets a missing profile fall through to the next source.
            String profileName = ProfileServiceImpl.getDisplayNameOrDefault(NotificationEngine.getInstance().getProfileService().getProfileByNumber(jid), null);
            if (profileName != null) return profileName;
        }
        if (conversation.getDisplayName() != null && !conversation.getDisplayName().isEmpty()) return conversation.getDisplayName();
        return jid != null ? jid : context.getString(R.string.unknown);
    }

    /** Midnight (local time) of the day that holds the given time in milliseconds. */
    public static long startOfDay(long time) {
        // Uses the device's default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A thumbnail-sized bitmap of an image file, or a frame of a video file. */
    public static Bitmap loadScaledBitmap(String path, boolean isVideo) {
        if (path == null) return null;
        if (isVideo) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are decoded.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}

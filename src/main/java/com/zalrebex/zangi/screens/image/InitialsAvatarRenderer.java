/*
 * Renders avatar tiles on a bitmap: a filled circle or square behind up to two upper-cased
 * letters. The fill colour comes from a fixed palette indexed by a hash of an id or key. The same
 * id therefore always gets the same colour. Every public entry point ends in createBitmap, and the
 * two Paints are reused across calls.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.Locale;

/** Draws letter-tile avatars: up to two initials on a colour picked steadily from the contact's or chat's id. */
public class InitialsAvatarRenderer {
    /**
     * colorFor indexes these 14 entries by hash modulo the array length.
     */
    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7,
            0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F};

    private final Context context;
    /**
     * Fixed per renderer: true draws a circle that fills the tile, false the full square.
     */
    private final boolean round;
    /**
     * Both Paints are shared fields changed on each call, so one renderer should not be used from
     * two threads at once.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InitialsAvatarRenderer(Context context, boolean round) {
        this.context = context;
        this.round = round;
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private int defaultSize() {
        // 64 dp in pixels; at density 2.0 this is 128 px.
        return Math.round(64 * context.getResources().getDisplayMetrics().density);
    }

    /** Drawable of the first letters of the two names, coloured by id. */
    public Drawable createAvatar(String firstName, String lastName, long id) {
        // Null or blank names give no letter, so a contact with no names gets a coloured tile with
        // no text.
        String initials = initial(firstName) + initial(lastName);
        return new BitmapDrawable(context.getResources(), renderAvatar(initials, id, defaultSize()));
    }

    public Bitmap createLetterTile(String letters, long id, int size) {
        return renderAvatar(letters, id, size);
    }

    public Bitmap render(String letters, Object key, int size) {
        // A null key maps to colour index 0; any other key uses its hashCode.
        return createBitmap(letters, colorFor(key == null ? 0 : key.hashCode()), size);
    }

    public Bitmap renderAvatar(String letters, long id, int size) {
        // Long.hashCode folds the high 32 bits into the low ones; id 5 hashes to 5, which gives
        // COLORS[5].
        return createBitmap(letters, colorFor(Long.valueOf(id).hashCode()), size);
    }

    /** size x size tile of the given colour with the text's first two letters (upper case) in its middle. */
    public Bitmap createBitmap(String text, int color, int size) {
        // Zero or negative sizes fall back to the 64 dp default.
        if (size <= 0) {
            size = defaultSize();
        }
        String letters = text == null ? "" : text.trim();
        if (letters.length() > 2) {
            // Trimmed first, then cut to two letters: " john " becomes "jo", then "JO".
            letters = letters.substring(0, 2);
        }
        letters = letters.toUpperCase(Locale.getDefault());
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        backPaint.setColor(color);
        if (round) {
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, backPaint);
        } else {
            canvas.drawRect(0, 0, size, size, backPaint);
        }
        // A single letter is drawn larger: at 128 px the text size is 64 for one letter and 51.2
        // for two.
        textPaint.setTextSize(size * (letters.length() > 1 ? 0.4f : 0.5f));
        Rect bounds = new Rect();
        textPaint.getTextBounds(letters, 0, letters.length(), bounds);
        // Centred text alignment handles x; adding half the glyph bounds' height to the centre
        // puts the baseline so the letters sit roughly in the middle vertically.
        canvas.drawText(letters, size / 2f, size / 2f + bounds.height() / 2f, textPaint);
        return bitmap;
    }

    private static String initial(String name) {
        return TextUtils.isEmpty(name) ? "" : name.trim().isEmpty() ? "" : name.trim().substring(0, 1);
    }

    private static int colorFor(int hash) {
        // The remainder lies between -13 and 13, and abs maps it to 0 to 13; for example, hash -15
        // gives -1 and then index 1.
        return COLORS[Math.abs(hash % COLORS.length)];
    }
}

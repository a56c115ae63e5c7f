/*
 * Static helpers for the group info screen: a dp-to-pixel conversion, taking the part of a jid
 * before its '@', and copying a bitmap into a round one.
 */
package com.zalrebex.zangi.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/** Small helpers of the group info screen. */
public final class ZangiUtils {
    private ZangiUtils() {
    }

    public static int dpToPx(int dp) {
        // Rounded to the nearest pixel: at density 2.75, 10dp is 27.5 and gives 28.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The number part of a jid ("123@host/res" gives "123"). */
    public static String getNumberFromJid(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        // A jid without '@' is returned whole; one starting with '@' gives "".
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    /** The bitmap cut to a circle. */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // The shader is not shifted, so a non-square bitmap keeps its top-left square: 200×100
        // gives a 100×100 circle from the left half.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // A new bitmap is returned; the source bitmap is left as it was.
        return out;
    }
}

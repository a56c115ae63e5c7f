/*
 * Draws one bitmap stretched into the drawable's bounds, reporting the bitmap's pixel size as
 * intrinsic size and zero as minimum size. Replacing the bitmap through setBitmap flags the change
 * and requests a redraw, while alpha and color filters have no effect.
 */
package com.zalrebex.zangi.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

public class GravityBitmapDrawable extends Drawable {


    private final Rect drawBounds = new Rect();
    private boolean gravityPending;
    private int gravity;
    private Bitmap bitmap;
    private boolean bitmapChanged;

    public GravityBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // drawBounds is refreshed from the current bounds on every draw, and the null source
        // rectangle scales the whole bitmap into it; with no bitmap nothing is drawn.
        copyBounds(drawBounds);
        if (bitmap != null) {
            if (gravityPending) {
                Gravity.apply(gravity, super.getIntrinsicWidth(), super.getIntrinsicHeight(), getBounds(), drawBounds);
                gravityPending = false;
            }
            canvas.drawBitmap(bitmap, null, drawBounds, null);
        }
    }

    @Override
    public int getMinimumWidth() {
        // Zero lets layouts shrink the drawable below the bitmap's size.
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        } else {
            return 0;
        }
    }

    @Override
    public int getMinimumHeight() {
        return 0;
    }

    @Override
    public int getIntrinsicHeight() {
        if (bitmap != null) {
            return bitmap.getHeight();
        } else {
            return 0;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        // The flag is never reset in this class, so it stays true once any bitmap has been set.
        bitmapChanged = true;
        this.bitmap = bitmap;
        invalidateSelf();
    }

    public boolean isBitmapChanged() {
        return bitmapChanged;
    }

    @Override
    public void setAlpha(int alpha) {
        // Ignore
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Ignore
    }

    @Override
    public int getOpacity() {
        // Reports full coverage of the bounds whatever alpha the bitmap's pixels have.
        return PixelFormat.OPAQUE;
    }
}

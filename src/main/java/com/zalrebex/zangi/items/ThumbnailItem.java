/*
 * Immutable value of one grid cell: its three fields are set once in the constructor and only read
 * afterwards, and null or zero values pass through unchecked.
 */
package com.zalrebex.zangi.items;

import android.graphics.Bitmap;

/** A grid cell: picture, caption and background. */
public class ThumbnailItem {
    private final Bitmap bitmap;
    private final String text;
    private final int backgroundResId;

    public ThumbnailItem(Bitmap bitmap, String text, int backgroundResId) {
        this.bitmap = bitmap;
        this.text = text;
        this.backgroundResId = backgroundResId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getText() {
        return text;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }
}

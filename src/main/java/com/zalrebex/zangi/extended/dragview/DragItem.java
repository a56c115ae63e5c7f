/*
 * Holds one draggable row's bitmap and caption, a selected flag that starts true, and an index
 * used elsewhere as the key of the matching sticker pack.
 */
package com.zalrebex.zangi.extended.dragview;

import android.graphics.Bitmap;

public class DragItem {
    boolean selected = true;
    /**
     * Not set by the constructor; stays 0 until setIndex is called.
     */
    int index;
    Bitmap bitmap;

    String text;

    public DragItem(Bitmap bitmap, String text) {
        this.bitmap = bitmap;
        this.text = text;
    }

    public void setSelected(boolean val) {
        selected = val;
    }

    public void setIndex(int val) {
        index = val;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIndex() {
        return index;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getText() {
        return text;
    }
}

package com.zalrebex.zangi.screens.sms.gallery.imageedit;

/** Told the color picked on the ColorPaletteSeekBar. */
public interface ColorChangeListener {
    void setColorChange(int color);
}

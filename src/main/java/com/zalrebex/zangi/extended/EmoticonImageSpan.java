/*
 * Image span for emoticons that reports the drawable's right bound as its width and stretches the
 * line's font metrics to the drawable's height, spreading the extra height evenly above and below
 * the font. Values from the last call where the drawable was at least as tall as the font are kept
 * and reused by later calls.
 */
package com.zalrebex.zangi.extended;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class EmoticonImageSpan extends ImageSpan {

    private int cachedDescent = 0;
    private int cachedHeightDelta = 0;

    public EmoticonImageSpan(Drawable drawable, String source) {
        super(drawable, source, 0);
    }

    private WeakReference<Drawable> drawableRef;

    private WeakReference<Drawable> getDrawableRef() {
        return drawableRef;
    }

    private void setDrawableRef(WeakReference<Drawable> drawableRef) {
        this.drawableRef = drawableRef;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        Drawable d = loadDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            // drawable is at least as tall as the font: remember its descent and the extra height
            if ((rect.bottom - (fm.descent - fm.ascent)) >= 0) {
                cachedDescent = fm.descent;
                cachedHeightDelta = rect.bottom - (fm.descent - fm.ascent);

            }

            // Example: ascent -20, descent 5 and drawable bottom 35 give a delta of 10, so descent
            // becomes 10 and ascent becomes -25.
            fm.descent = cachedDescent + cachedHeightDelta / 2;
            fm.bottom = fm.descent;

            fm.ascent = fm.descent - rect.bottom;
            fm.top = fm.ascent;
        }
        return rect.right;
    }

    private Drawable loadDrawable() {
        Drawable d = null;
        WeakReference<Drawable> ref = getDrawableRef();
        if (ref != null) {
            d = ref.get();
        }
        // Because the reference is weak, getDrawable is called again only after the cached
        // drawable has been collected.
        if (d == null) {
            d = getDrawable();
            ref = new WeakReference<Drawable>(d);
            setDrawableRef(ref);
        }
        return d;
    }
}

/*
 * Turns an image tag's source, a drawable resource id in decimal text, into a square Drawable for
 * inline HTML text; an unparsable id or any other failure returns null.
 */
package com.zalrebex.zangi.items;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

/** Resolves &lt;img src="drawable id"&gt; tags written by EmoticonHelper to smiley drawables (small or text-sized). */
public class HtmlImageGetter implements Html.ImageGetter {
    private final Resources resources;
    private final boolean small;

    public HtmlImageGetter(Resources resources, boolean small) {
        this.resources = resources;
        this.small = small;
    }

    @Override
    public Drawable getDrawable(String source) {
        try {
            Drawable d = resources.getDrawable(Integer.parseInt(source), null);
            // Side length in pixels: at density 2.0 small gives 16 × 2 = 32 and otherwise 20 × 2 =
            // 40, with the cast dropping any fraction.
            int size = (int) ((small ? 16 : 20) * resources.getDisplayMetrics().density);
            d.setBounds(0, 0, size, size);
            return d;
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Image loader for album labels. It loads a scaled bitmap from the label's path, and any other
 * object gives null.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumLabel;

import java.io.IOException;

public class ThumbnailBitmapLoader extends ImageLoader {

    public ThumbnailBitmapLoader(Context context, boolean thumbnail) {
        super(context, thumbnail);
    }

    public ThumbnailBitmapLoader(Context context, int size) {
        super(context, size);
    }

    @Override
    protected Bitmap loadBitmap(Object object) {
        if (object instanceof AlbumLabel) {
            AlbumLabel label = (AlbumLabel) object;
            try {
                if (label != null) {
                    // The scale argument is the larger of the label's index and total.
                    return ImageUtils.loadScaledBitmap(label.getLabel(), Math.max(label.getIndex(), label.getTotal()));
                }
            } catch (IOException e) {

            }
        }
        return null;
    }
}

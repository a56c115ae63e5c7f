/*
 * Loads a file thumbnail by decoding the image at the path given as the argument, scaled with
 * ImageUtils.maxFileSizeUnused. A read failure prints the stack trace and gives null.
 */
package com.zalrebex.zangi.screens.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalrebex.zangi.core.util.ImageUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;

public class FileThumbnailLoader extends ImageLoader {
    public FileThumbnailLoader(Context context) {
        super(context,true,true);
    }

    @Override
    protected Bitmap loadThumbnail(Object argument) {
        try {
            return ImageUtils.loadScaledBitmap((String) argument, ImageUtils.maxFileSizeUnused);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }
}

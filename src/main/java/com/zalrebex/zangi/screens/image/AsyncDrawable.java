package com.zalrebex.zangi.screens.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/** The placeholder an ImageView shows while its ImageLoader task runs; it ties the view to that task. */
public class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<ImageLoader.ImageLoadTask> taskRef;

    public AsyncDrawable(Resources res, Bitmap placeholder, ImageLoader.ImageLoadTask task) {
        super(res, placeholder);
        this.taskRef = new WeakReference<>(task);
    }

    public ImageLoader.ImageLoadTask getTask() {
        return taskRef.get();
    }
}

/*
 * Loads bitmaps for ImageViews without blocking the main thread. loadImage first tries the shared
 * memory cache. On a miss it puts an AsyncDrawable that points to a new ImageLoadTask into the
 * view and runs the task on the thread pool. The task runs the processBitmap hook chain, caches a
 * non-null result, and on the main thread sets it only if the view still holds that same task.
 * Linking view to task through the drawable is also how a newer request cancels an older one or
 * skips a duplicate.
 */
package com.zalrebex.zangi.screens.image;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.ResultCallback;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;

import java.lang.ref.WeakReference;

/**
 * Base of the app's async bitmap loaders: shows a placeholder, decodes the bitmap of {@code data} off the main
 * thread through the hooks subclasses override, keeps it in the shared {@link BitmapCache} and sets it on the view
 * unless the view was given other data meanwhile.
 */
public class ImageLoader {

    /**
     * A single static cache shared by every loader. It is set up on the first FragmentActivity
     * seen, through the constructor or getInstance.
     */
    private static BitmapCache bitmapCache;

    protected final Context context;
    protected final Resources resources;
    /**
     * Shown as the AsyncDrawable's bitmap while a load runs; setPlaceholder prefers it over resId.
     */
    protected Bitmap placeholderBitmap;
    protected BitmapCache imageCache;
    /**
     * When false, loads neither read from nor write to the cache, so every loadImage starts a
     * task.
     */
    protected boolean cacheEnabled;
    protected boolean fullSize;
    protected boolean imageFadeIn;
    protected int imageSize;

    public ImageLoader(Context context, boolean cacheEnabled) {
        this(context, cacheEnabled, false);
    }

    /**
     * Always caches, never full size; the size is stored for subclasses, as this class does not
     * use it itself.
     */
    public ImageLoader(Context context, int imageSize) {
        this(context, true, false);
        this.imageSize = imageSize;
    }

    public ImageLoader(Context context, boolean cacheEnabled, boolean fullSize) {
        this.context = context;
        this.resources = context.getResources();
        this.cacheEnabled = cacheEnabled;
        this.fullSize = fullSize;
        // The cache is made once, on a FragmentActivity's fragment manager, with 0.1 as the memory
        // share; any other Context leaves it to getInstance.
        if (bitmapCache == null && context instanceof FragmentActivity) {
            addImageCache(((FragmentActivity) context).getSupportFragmentManager(), 0.1f);
        }
        // May still be null when no FragmentActivity was available; loadImage and the task then
        // behave as if caching were off.
        this.imageCache = getInstance();
    }

    public static void addImageCache(FragmentManager fm, float memCacheSizeRatio) {
        bitmapCache = BitmapCache.getInstance(fm, memCacheSizeRatio);
    }

    /** The shared memory cache; made on the current activity when none was set up yet. */
    public static BitmapCache getInstance() {
        // Falls back to the engine's current activity; if that is not a FragmentActivity either,
        // this returns null.
        if (bitmapCache == null) {
            Activity activity = ZangiEngine.getInstance().getCurrentActivity();
            if (activity instanceof FragmentActivity) {
                addImageCache(((FragmentActivity) activity).getSupportFragmentManager(), 0.1f);
            }
        }
        return bitmapCache;
    }

    public static BitmapCache getCache() {
        return getInstance();
    }

    public static BitmapCache getBitmapCache() {
        return getInstance();
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.imageFadeIn = fadeIn;
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public void setImageSize(int size) {
        this.imageSize = size;
    }

    protected StickerServiceImpl getStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

    public void loadImage(Object data, ImageView imageView, int resId) {
        loadImage(data, imageView, resId, null);
    }

    public void display(Object data, ImageView imageView, int resId) {
        loadImage(data, imageView, resId, null);
    }

    public void displayImage(Object data, ImageView imageView, int resId, ResultCallback callback) {
        loadImage(data, imageView, resId, callback);
    }

    /** Sets the cached bitmap of data, else the placeholder, and starts a load; callback hears of a failed load. */
    public void loadImage(Object data, ImageView imageView, int resId, ResultCallback callback) {
        // A null view is ignored; null data cancels the view's load and shows the placeholder
        // without starting a task.
        if (imageView == null) {
            return;
        }
        if (data == null) {
            setPlaceholder(imageView, resId);
            return;
        }
        // The cache key and the task key are both String.valueOf(data), so two data objects with
        // the same string form share one cached bitmap.
        String key = String.valueOf(data);
        Bitmap cached = cacheEnabled && imageCache != null ? imageCache.getBitmapFromCache(key) : null;
        if (cached != null) {
            // Cancels an older load on a cache hit; otherwise it could finish later and overwrite
            // the cached bitmap now shown.
            cancelWork(imageView);
            imageView.setImageBitmap(cached);
        } else if (shouldStartLoad(key, imageView, resId)) {
            // The callback and data are set before execute, so doInBackground sees this data and
            // not the key string.
            ImageLoadTask task = new ImageLoadTask(imageView, resId);
            task.callback = callback;
            task.data = data;
            // The drawable must be in the view before the task runs; onPostExecute and
            // shouldStartLoad find the task only through it.
            imageView.setImageDrawable(new AsyncDrawable(resources, placeholderBitmap, task));
            // THREAD_POOL_EXECUTOR lets several views load in parallel instead of one after
            // another on the serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
        }
    }

    /**
     * Fallback order: the placeholder bitmap, then resId when it is not 0, else an empty view.
     */
    private void setPlaceholder(ImageView imageView, int resId) {
        cancelWork(imageView);
        if (placeholderBitmap != null) {
            imageView.setImageBitmap(placeholderBitmap);
        } else if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /** False when the view is already loading the same key; otherwise cancels the view's old load. */
    protected boolean shouldStartLoad(String key, ImageView imageView, int resId) {
        // Only a task the view's AsyncDrawable still points to counts; once the task has been
        // garbage collected, this is null and a new load starts.
        ImageLoadTask task = taskOf(imageView);
        if (task != null) {
            if (key.equals(task.key)) {
                return false;
            }
            // cancel(true) may interrupt the worker, and isCancelled makes onPostExecute drop the
            // result.
            task.cancel(true);
        }
        return true;
    }

    private static void cancelWork(ImageView imageView) {
        ImageLoadTask task = taskOf(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns null for a null view, for any drawable other than an AsyncDrawable, and once the
     * weak task reference is cleared.
     */
    static ImageLoadTask taskOf(ImageView imageView) {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).getTask() : null;
    }

    // Hooks, from the outermost: each falls through to the next one.
    protected Bitmap processBitmap(Object data) {
        return loadBitmap(data);
    }

    protected Bitmap loadBitmap(Object data) {
        return loadThumbnail(data);
    }

    protected Bitmap loadThumbnail(Object data) {
        return decodeBitmap(data);
    }

    protected Bitmap decodeBitmap(Object data) {
        return decodeImage(data);
    }

    /**
     * The end of the chain returns null, so a loader whose subclass overrides no hook always ends
     * in the placeholder and the callback.
     */
    protected Bitmap decodeImage(Object data) {
        return null;
    }

    public void bindImage(Object data, ImageView imageView, int resId) {
        loadImage(data, imageView, resId);
    }

    public void bindWithProgress(android.widget.ProgressBar progressBar, Object data, ImageView imageView, int resId) {
        loadImage(data, imageView, resId);
    }

    /** Loads one key for one view; the result is set only while the view still shows this task's drawable. */
    public class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * Weak, so a pending task does not keep a detached view and its activity alive.
         */
        private final WeakReference<ImageView> viewRef;
        private final int resId;
        String key;
        Object data;
        ResultCallback callback;

        public ImageLoadTask(ImageView imageView, int resId) {
            this.viewRef = new WeakReference<>(imageView);
            this.resId = resId;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // params[0] is the key string that loadImage passes to executeOnExecutor.
            key = String.valueOf(params[0]);
            // Only a task started without data set falls back to the key string as its data.
            if (data == null) {
                data = params[0];
            }
            // A task cancelled before it starts skips the decode altogether.
            if (isCancelled()) {
                return null;
            }
            Bitmap bitmap;
            try {
                bitmap = processBitmap(data);
            } catch (Exception e) {
                bitmap = null;
            }
            // Only successful loads are cached, so a failed key is tried again on the next
            // loadImage.
            if (bitmap != null && cacheEnabled && imageCache != null) {
                imageCache.addBitmapToCache(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = viewRef.get();
            // Drops the result when the view is gone or now points to a newer task, for example
            // after a list row was recycled for other data.
            if (isCancelled() || imageView == null || taskOf(imageView) != this) {
                return;
            }
            if (bitmap == null) {
                // Failure shows the placeholder and reports the original data, not the key, to the
                // callback.
                setPlaceholder(imageView, resId);
                if (callback != null) {
                    callback.onResult(data);
                }
            } else if (imageFadeIn) {
                // Fades from transparent to the bitmap over 200 ms; the two-layer drawable
                // replaces the AsyncDrawable, which unlinks the task from the view.
                TransitionDrawable fade = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(android.graphics.Color.TRANSPARENT), new BitmapDrawable(resources, bitmap)});
                imageView.setImageDrawable(fade);
                fade.startTransition(200);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /** Lists call this while they fling; loads go on meanwhile (no pausing here). */
    public void setScrolling(boolean scrolling) {
    }
}

// Stand-in for Fresco's pipeline controller (not used from its AARs here). Loads the image its Uri names off the
// main thread: file:, content: and android.resource: through the framework's ContentResolver, http(s) over the
// network; then shows it in the view and tells the listener, on the main thread.
package com.facebook.drawee.backends.pipeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PipelineDraweeController implements DraweeController {
    private static final AtomicInteger ids = new AtomicInteger();
    private static final ExecutorService loader = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "drawee-loader");
        t.setDaemon(true);
        return t;
    });
    private static final Handler main = new Handler(Looper.getMainLooper());

    private final String id = "controller_" + ids.incrementAndGet();
    private final Uri uri;
    private final boolean autoPlayAnimations;
    private final ControllerListener<? super ImageInfo> listener;
    private ImageView view;
    private Animatable animatable;

    PipelineDraweeController(Uri uri, boolean autoPlayAnimations, ControllerListener<? super ImageInfo> listener) {
        this.uri = uri;
        this.autoPlayAnimations = autoPlayAnimations;
        this.listener = listener;
    }

    @Override
    public Animatable getAnimatable() {
        return animatable;
    }

    /** Starts loading into the view (called by SimpleDraweeView.setController). */
    public void attach(final ImageView target) {
        view = target;
        target.setImageDrawable(null);
        if (listener != null) {
            listener.onSubmit(id, target);
        }
        if (uri == null) {
            deliver(target, null, new IllegalArgumentException("No image URI"));
            return;
        }
        loader.execute(() -> {
            Drawable drawable = null;
            Throwable error = null;
            try {
                drawable = load(target);
            } catch (Throwable t) {
                error = t;
            }
            final Drawable result = drawable;
            final Throwable failure = error;
            main.post(() -> deliver(target, result, failure));
        });
    }

    /** Stops showing into the view (called when the view gets another controller or leaves its window). */
    public void detach() {
        if (view == null) {
            return;
        }
        view = null;
        if (animatable != null) {
            animatable.stop();
        }
        if (listener != null) {
            listener.onRelease(id);
        }
    }

    /**
     * No memory or disk cache stands in front of this load, unlike Fresco's pipeline, which caches
     * images: every attach reads and decodes the Uri again.
     */
    private Drawable load(ImageView target) throws IOException {
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            in = connection.getInputStream();
        } else {
            in = target.getContext().getContentResolver().openInputStream(uri.getScheme() == null ? Uri.fromFile(new java.io.File(uri.toString())) : uri);
        }
        try {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            // BitmapFactory gives a still bitmap, so animatable stays null and autoPlayAnimations
            // does nothing here, unlike Fresco, which can hand an animated image over as an
            // Animatable.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode the image at " + uri);
            }
            return new BitmapDrawable(target.getResources(), bitmap);
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliver(ImageView target, final Drawable drawable, Throwable error) {
        if (view != target) {
            return;
        }
        if (drawable == null) {
            if (listener != null) {
                listener.onFailure(id, error != null ? error : new IOException("No image"));
            }
            return;
        }
        target.setImageDrawable(drawable);
        animatable = drawable instanceof Animatable ? (Animatable) drawable : null;
        if (animatable != null && autoPlayAnimations) {
            animatable.start();
        }
        if (listener != null) {
            listener.onFinalImageSet(id, new ImageInfo() {
                @Override
                public int getWidth() {
                    return drawable.getIntrinsicWidth();
                }

                @Override
                public int getHeight() {
                    return drawable.getIntrinsicHeight();
                }
            }, animatable);
        }
    }
}
